/*
 * Edits a boolean property through a toggle button whose selected state is the value itself, so
 * getValue and setValue read and write the selection with no separate field.
 */
package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

public class BooleanAsToggleButton extends AbstractPropertyEditor {
	
	public BooleanAsToggleButton() {
		editor=new JToggleButton("...");
		((JToggleButton)editor).setOpaque(false);
		((JToggleButton)editor).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Swing has already toggled the selection when the action fires, so the old value
				// is the opposite of the current one; focus then leaves the button.
				firePropertyChange(((JToggleButton)editor).isSelected() ? Boolean.FALSE : Boolean.TRUE, ((JToggleButton)editor).isSelected() ? Boolean.TRUE : Boolean.FALSE);
				editor.transferFocus();
			}
		});
	}
	
	public Object getValue() {
		return ((JToggleButton)editor).isSelected() ? Boolean.TRUE : Boolean.FALSE;
	}

	public void setValue(Object value) {
		((JToggleButton)editor).setSelected(Boolean.TRUE.equals(value));
	}
}
