package com.belteza.api.data;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import gov.nasa.worldwind.geom.Matrix;

import java.util.StringJoiner;

import javax.swing.JTextField;

/**
 * Property editor for a WorldWind Matrix: a text field holding its 16 values row by row,
 * separated by commas. Enter turns the text into the new matrix.
 */
public class MatrixEditor extends AbstractPropertyEditor {

	private Matrix matrix = Matrix.IDENTITY;

	public MatrixEditor() {
		final JTextField field = new JTextField();
		field.addActionListener(e -> {
			String[] parts = field.getText().split(",");
			double[] values = new double[16];
			for (int i = 0; i < 16; i++) {
				values[i] = Double.parseDouble(parts[i].trim());
			}
			Matrix old = matrix;
			// Row-major here and in setValue, so the text round-trips in the same order.
			matrix = Matrix.fromArray(values, 0, true);
			// Listeners get both the old and the new matrix.
			firePropertyChange(old, matrix);
		});
		editor = field;
	}

	@Override
	public Object getValue() {
		return matrix;
	}

	@Override
	public void setValue(Object value) {
		matrix = (Matrix) value;
		StringJoiner text = new StringJoiner(", ");
		// Written row by row: 16 values separated by ", ".
		for (double v : matrix.toArray(new double[16], 0, true)) {
			text.add(Double.toString(v));
		}
		((JTextField) editor).setText(text.toString());
	}
}
