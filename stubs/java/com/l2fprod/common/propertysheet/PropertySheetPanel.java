/*
 * In this stub, edits in the table are written to the bean through each property's setter by the
 * panel itself, which then rereads every value. In l2fprod-common the panel holds Property objects
 * and leaves writing back to its change listeners, which call writeToObject.
 */
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.beans.ExtendedPropertyDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Stand-in for l2fprod-common's PropertySheetPanel (its property sheet module is served by no
 * registry): a two-column table of the properties of the BeanInfo given to setBeanInfo.
 * readFromObject reads their values from a bean through the getters; a value edited in the table,
 * with the property's editor class (or the PropertyEditorManager's editor for its type), is
 * written to that bean through the setter, reported to the property sheet change listeners, and
 * the values are read again. In VIEW_AS_CATEGORIES mode the properties are listed under their
 * category rows; clicking a category row folds or unfolds it.
 */
public class PropertySheetPanel extends JPanel {

	public static final int VIEW_AS_FLAT_LIST = 0;
	public static final int VIEW_AS_CATEGORIES = 1;

	private PropertyDescriptor[] descriptors = new PropertyDescriptor[0];
	/** Each row is a category name (String) or a PropertyDescriptor. */
	private final List<Object> rows = new ArrayList<Object>();
	private final Map<PropertyDescriptor, Object> values = new HashMap<PropertyDescriptor, Object>();
	private final Set<String> folded = new HashSet<String>();
	private final Map<Class<?>, TableCellRenderer> renderers = new HashMap<Class<?>, TableCellRenderer>();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private Object bean;
	private int mode = VIEW_AS_FLAT_LIST;
	private boolean sortingCategories, sortingProperties, restoreToggleStates;

	private final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int column) {
			Object entry = rows.get(row);
			if (entry instanceof String) {
				return column == 0 ? (folded.contains(entry) ? "+ " : "- ") + entry : "";
			}
			return column == 0 ? ((PropertyDescriptor) entry).getDisplayName() : values.get(entry);
		}

		public boolean isCellEditable(int row, int column) {
			return column == 1 && rows.get(row) instanceof PropertyDescriptor && ((PropertyDescriptor) rows.get(row)).getWriteMethod() != null;
		}

		public void setValueAt(Object value, int row, int column) {
			PropertyDescriptor descriptor = (PropertyDescriptor) rows.get(row);
			try {
				descriptor.getWriteMethod().invoke(bean, value);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Here the event's source is the panel. In l2fprod-common it is the edited Property,
			// which listeners cast in order to write the value.
			listeners.firePropertyChange(descriptor.getName(), values.get(descriptor), value);
			readFromObject(bean);
		}
	};

	private final JTable table = new JTable(model) {
		public TableCellRenderer getCellRenderer(int row, int column) {
			Object entry = rows.get(row);
			if (column == 1 && entry instanceof ExtendedPropertyDescriptor && ((ExtendedPropertyDescriptor) entry).getPropertyTableRendererClass() != null) {
				return renderers.computeIfAbsent(((ExtendedPropertyDescriptor) entry).getPropertyTableRendererClass(), PropertySheetPanel::newInstance);
			}
			return super.getCellRenderer(row, column);
		}

		public TableCellEditor getCellEditor(int row, int column) {
			return new Editor((PropertyDescriptor) rows.get(row));
		}

		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component c = super.prepareRenderer(renderer, row, column);
			c.setFont(c.getFont().deriveFont(rows.get(row) instanceof String ? Font.BOLD : Font.PLAIN));
			return c;
		}
	};

	private final JLabel description = new JLabel(" ");
	private final JToolBar toolBar = new JToolBar();
	private final JToggleButton categoriesButton = new JToggleButton("Categories");

	public PropertySheetPanel() {
		super(new BorderLayout());
		table.setTableHeader(null);
		table.setRowHeight(22);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0 && rows.get(row) instanceof String) {
					if (!folded.remove(rows.get(row))) {
						folded.add((String) rows.get(row));
					}
					layoutRows();
				}
			}
		});
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			boolean property = row >= 0 && row < rows.size() && rows.get(row) instanceof PropertyDescriptor;
			description.setText(property ? ((PropertyDescriptor) rows.get(row)).getShortDescription() : " ");
		});
		categoriesButton.addActionListener(e -> setMode(categoriesButton.isSelected() ? VIEW_AS_CATEGORIES : VIEW_AS_FLAT_LIST));
		toolBar.setFloatable(false);
		toolBar.add(categoriesButton);
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(description, BorderLayout.SOUTH);
	}

	private static TableCellRenderer newInstance(Class<?> rendererClass) {
		try {
			return (TableCellRenderer) rendererClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Shows the properties of the BeanInfo. Folded categories stay folded only when toggle states
	 * are restored.
	 */
	public void setBeanInfo(BeanInfo beanInfo) {
		descriptors = beanInfo.getPropertyDescriptors();
		if (!restoreToggleStates) {
			folded.clear();
		}
		layoutRows();
	}

	/**
	 * Reads the value of every property from the bean, which later edits are written to.
	 */
	public void readFromObject(Object bean) {
		this.bean = bean;
		for (PropertyDescriptor descriptor : descriptors) {
			try {
				values.put(descriptor, descriptor.getReadMethod().invoke(bean));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		model.fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
	}

	private void layoutRows() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		rows.clear();
		List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>(Arrays.asList(descriptors));
		if (sortingProperties) {
			properties.sort(Comparator.comparing(PropertyDescriptor::getDisplayName));
		}
		if (mode == VIEW_AS_CATEGORIES) {
			List<String> categories = new ArrayList<String>();
			for (PropertyDescriptor descriptor : properties) {
				if (!categories.contains(category(descriptor))) {
					categories.add(category(descriptor));
				}
			}
			if (sortingCategories) {
				Collections.sort(categories);
			}
			for (String category : categories) {
				rows.add(category);
				for (PropertyDescriptor descriptor : properties) {
					if (!folded.contains(category) && category(descriptor).equals(category)) {
						rows.add(descriptor);
					}
				}
			}
		} else {
			rows.addAll(properties);
		}
		model.fireTableDataChanged();
	}

	private static String category(PropertyDescriptor descriptor) {
		return descriptor instanceof ExtendedPropertyDescriptor ? ((ExtendedPropertyDescriptor) descriptor).getCategory() : "";
	}

	public void setMode(int mode) {
		this.mode = mode;
		categoriesButton.setSelected(mode == VIEW_AS_CATEGORIES);
		layoutRows();
	}

	public void setSortingCategories(boolean sorting) {
		sortingCategories = sorting;
		layoutRows();
	}

	public void setSortingProperties(boolean sorting) {
		sortingProperties = sorting;
		layoutRows();
	}

	public void setRestoreToggleStates(boolean restore) {
		restoreToggleStates = restore;
	}

	public void setDescriptionVisible(boolean visible) {
		description.setVisible(visible);
	}

	public void setToolBarVisible(boolean visible) {
		toolBar.setVisible(visible);
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertySheetChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	/**
	 * Edits one value with the property's editor: its own component when it has one (a change it
	 * reports ends the edit), else a combo box of its tags or a text field read with setAsText.
	 */
	private class Editor extends AbstractCellEditor implements TableCellEditor, PropertyChangeListener {
		private final PropertyEditor editor;
		private final JTextField text = new JTextField();
		private JComboBox<String> tags;

		Editor(PropertyDescriptor descriptor) {
			PropertyEditor own = descriptor.createPropertyEditor(bean);
			editor = own != null ? own : PropertyEditorManager.findEditor(descriptor.getPropertyType());
			editor.addPropertyChangeListener(this);
			text.addActionListener(e -> stopCellEditing());
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
			editor.setValue(value);
			if (editor.getCustomEditor() != null) {
				return editor.getCustomEditor();
			}
			if (editor.getTags() != null) {
				tags = new JComboBox<String>(editor.getTags());
				tags.setSelectedItem(editor.getAsText());
				tags.addActionListener(e -> stopCellEditing());
				return tags;
			}
			text.setText(editor.getAsText());
			return text;
		}

		public boolean stopCellEditing() {
			if (editor.getCustomEditor() == null) {
				try {
					editor.setAsText(tags != null ? (String) tags.getSelectedItem() : text.getText());
				} catch (IllegalArgumentException e) {
					return false;
				}
			}
			return super.stopCellEditing();
		}

		public Object getCellEditorValue() {
			return editor.getValue();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if (editor.getCustomEditor() != null && table.isEditing()) {
				stopCellEditing();
			}
		}
	}
}
