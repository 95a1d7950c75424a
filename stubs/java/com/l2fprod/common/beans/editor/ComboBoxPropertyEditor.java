package com.l2fprod.common.beans.editor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Stand-in for l2fprod-common's ComboBoxPropertyEditor (its property sheet module is served by no
 * registry): the value is chosen in a combo box holding the values given to setAvailableValues;
 * each choice is reported to the editor's listeners.
 */
public class ComboBoxPropertyEditor extends AbstractPropertyEditor {

	private Object value;

	public ComboBoxPropertyEditor() {
		final JComboBox<Object> combo = new JComboBox<Object>();
		combo.addActionListener(e -> {
			Object old = value;
			value = combo.getSelectedItem();
			firePropertyChange(old, value);
		});
		editor = combo;
	}

	@SuppressWarnings("unchecked")
	public void setAvailableValues(Object[] values) {
		((JComboBox<Object>) editor).setModel(new DefaultComboBoxModel<Object>(values));
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
		((JComboBox<?>) editor).setSelectedItem(value);
	}
}
