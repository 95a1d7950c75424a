package com.belteza.api.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell as the button that {@link BooleanAsJButton} edits it with.
 */
public class JButtonCellRenderer extends JButton implements TableCellRenderer {

	/**
	 * Transparent, so the cell background shows around the button.
	 */
	public JButtonCellRenderer() {
		super("...");
		setOpaque(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// One button serves every cell and ignores the value, so each cell shows the same "..."
		// button.
		return this;
	}
}
