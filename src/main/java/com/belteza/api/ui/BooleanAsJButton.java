/*
 * Edits a boolean property through a plain button whose look never changes; the value lives in
 * result, which each click flips before announcing the change.
 */
package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class BooleanAsJButton extends AbstractPropertyEditor {
	private boolean result=false;
	
	public BooleanAsJButton() {
		editor=new JButton("...");
		((JButton)editor).setOpaque(false);
		((JButton)editor).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result=!result;
				// The old value is !result because result was flipped just above, so false
				// becoming true fires (false, true).
				firePropertyChange(!result, result);
			}
		});
	}
	
	public Object getValue() {
		return result;
	}

	public void setValue(Object value) {
		// A null value counts as false.
		result=Boolean.TRUE.equals(value);
	}
}
