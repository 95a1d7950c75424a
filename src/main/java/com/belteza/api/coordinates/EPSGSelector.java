package com.belteza.api.coordinates;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Specialized JPanel for displaying EPSG selector codes
 *
 */
public class EPSGSelector extends JPanel {

    private final MyTableModel model;
    private final JTable resultsTable;
    /**
     * Column 0 must remain the code and column 1 the description, because the getSelected methods
     * read them by index.
     */
    private String[] columnNames = {Language.getTranslatedText("Api", "epsg_code"), Language.getTranslatedText("Api", "description")};
    private Object[][] data = new Object[0][0];
    private final TableRowSorter sorter;
    private EPSGList epsgList = EPSGList.getInstance();
    private File customFile = null;

    private final BeltezaFileChooser fileChooser = new BeltezaFileChooser(".prj", EPSGSelector.class);
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ListSelectionListener selectionListener;
    private PropertyChangeListener propertyChangeListener;

    private boolean operationCancelled = false;

    /**
     * Creates new form EPSGSelector
     */
    public EPSGSelector() {
        initComponents();
        fileChooser.setMultiSelectionEnabled(false);
        fileButton.setText(Language.getTranslatedText("Api", "file"));
        fileButton.setIcon(Api.resizeIcon(new ImageIcon(EPSGSelector.class.getClassLoader().getResource("icons/prjOpen.png")), 32));
        jLabel1.setText(Language.getTranslatedText("Api", "filter") + ":");

        //create results table
        resultsTable = new JTable() {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                return super.getCellRenderer(row, column);
            }

        };
        scrollPane.getViewport().add(resultsTable);
        ArrayList<EPSGList.EPSGCode> codes = new ArrayList<>();
        codes.addAll(epsgList.getEPSGCodes());
        // The list is copied once into the table. Codes loaded later would not appear.
        data = new Object[codes.size()][2];
        int pos = 0;
        for (EPSGList.EPSGCode code : codes) {
            data[pos][0] = code.code;
            data[pos][1] = code.description;
            pos++;
        }

        model = new MyTableModel(data, columnNames);
        resultsTable.setModel(model);
        sorter = new TableRowSorter<>(model);
        resultsTable.setRowSorter(sorter);

        ListSelectionModel selectionModel = resultsTable.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Selecting a row fires the same notification as choosing a file and discards any
                // previously chosen file, so a row selection overrides the file. A row cleared by
                // the filter or by clearSelection chooses nothing.
                if (resultsTable.getSelectedRow() != -1) {
                    pcs.firePropertyChange("", false, true);
                    customFile = null;
                }
            }
        });
    }

    /**
     * Sets the selector filter to the supplied string
     * @param filter filter text to apply
     */
    public void setFilter(String filter) {
        filterText.setText(filter);
        // Passing null is safe because filterTextKeyReleased ignores its event argument.
        filterTextKeyReleased(null);
    }

    /**
     * add a listener to be fired when the selection changes or a projection file is chosen
     * @param pcl listener to add
     */
    public void addEPSGListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    /**
     * Gets the currently selected Projection description
     *
     * @return description of the selected EPSG code
     */
    public String getSelectedDescription() {
        if (resultsTable.getSelectedRow() != -1) {
            // The view index must be converted to the model index because sorting and filtering
            // reorder the visible rows.
            return (String) resultsTable.getModel().getValueAt(resultsTable.convertRowIndexToModel(resultsTable.getSelectedRow()), 1);
        }
        return "";
    }

    /**
     * Gets the currently selected Projection code
     *
     * @return String representation of the EPSG code
     */
    public String getSelectedEPSGCode() {
        if (resultsTable.getSelectedRow() != -1) {
            return (String) resultsTable.getModel().getValueAt(resultsTable.convertRowIndexToModel(resultsTable.getSelectedRow()), 0);
        }
        return "";
    }

    /**
     * Determines if an EPSG code is currently selected
     *
     * @return true if a valid EPSG code is selected
     */
    public boolean epsgSelected() {
        // A chosen projection file counts as a selection even when no row is selected.
        return resultsTable.getSelectedRow() != -1 || customFile != null;
    }

    /**
     * Returns the currently selected projection file, if it exists
     * @return selected projection file, or null
     */
    public File getSelectedProjFile() {
        return customFile;
    }

    private static class MyTableModel extends DefaultTableModel {

        public MyTableModel(Object[][] data, Object[] columnNames) {
            super(data, columnNames);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // The table is read-only so that codes cannot be edited in place.
            return false;
        }
    }

    private void doSearch() {
        RowFilter<MyTableModel, Object> rf = null;
        //If current expression doesn't parse, don't update.
        try {
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            StringTokenizer tokenizer = new StringTokenizer(filterText.getText());
            while (tokenizer.hasMoreTokens()) {
                filters.add(RowFilter.regexFilter("(?i)" + tokenizer.nextToken()));
            }
            rf = RowFilter.andFilter(filters);
        } catch (PatternSyntaxException e) {
            // An invalid regex keeps the previous filter instead of clearing it.
            return;
        }
        sorter.setRowFilter(rf);
    }

    /**
     * Shows the window with the supplied OK Button action listener and cancel
     *
     * @param okAction
     * @param cancelAction
     * @return true if the selection window was not cancelled
     */
    public boolean showEpsgSelectionWindow(final ActionListener okAction, ActionListener cancelAction) {
        // The selection is cleared so that a row from a previous use does not enable Select
        // straight away. A file chosen previously is not cleared.
        resultsTable.clearSelection();
        operationCancelled = true;
        final JDialog dialog = new JDialog((JFrame) LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "coordinate_system"));
        final JButton selectButton = new JButton(Language.getTranslatedText("Api", "select"));
        if (okAction != null) {
            // The button starts disabled and is enabled by the listeners once a row or file is
            // chosen. Without an okAction it stays enabled.
            selectButton.setEnabled(false);
            selectButton.addActionListener(okAction);
        }

        propertyChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                selectButton.setEnabled(epsgSelected());
            }
        };

        selectionListener = new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                selectButton.setEnabled(epsgSelected());
            }
        };

        // New listeners are added on every call and removed once the dialog closes, so they do not
        // accumulate across shows of this shared selector.
        resultsTable.getSelectionModel().addListSelectionListener(selectionListener);
        pcs.addPropertyChangeListener(propertyChangeListener);

        // This listener is added after okAction, and Swing notifies listeners in reverse order of
        // addition, so the dialog is hidden before okAction runs.
        selectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                operationCancelled = false;
                dialog.setVisible(false);
            }
        });

        final JButton cancelButton = new JButton(Language.getTranslatedText("Api", "cancel"));
        if (cancelAction != null) {
            cancelButton.addActionListener(cancelAction);
        }

        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing the window by its frame button leaves this flag set as well, so only
                // Select counts as not cancelled.
                operationCancelled = true;
                dialog.setVisible(false);
            }
        });

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(cancelButton, BorderLayout.EAST);
        buttonPanel.add(selectButton, BorderLayout.CENTER);

        dialog.setUndecorated(false);
        dialog.setAlwaysOnTop(false);
        dialog.setModal(true);
        // The same panel instance is moved into each new dialog, because a component can only have
        // one parent.
        dialog.add(this, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setSize((int) (300 * LayoutHelper.getDPIScale()), (int) (300 * LayoutHelper.getDPIScale()));
        dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
        // The dialog is modal, so this call blocks until Select, Cancel or the frame's close button
        // hides it.
        dialog.setVisible(true);
        resultsTable.getSelectionModel().removeListSelectionListener(selectionListener);
        pcs.removePropertyChangeListener(propertyChangeListener);
        dialog.dispose();

        return !operationCancelled;
    }

    /**
     * Builds the components of the panel.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        filterText = new JTextField();
        scrollPane = new JScrollPane();
        jPanel2 = new JPanel();
        fileButton = new JButton();

        setPreferredSize(new Dimension(275, 200));
        setLayout(new BorderLayout());

        jPanel1.setLayout(new BorderLayout());

        jLabel1.setText("Filter:");
        jPanel1.add(jLabel1, BorderLayout.WEST);

        filterText.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                filterTextKeyReleased(evt);
            }
        });
        jPanel1.add(filterText, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        jPanel2.setLayout(new BorderLayout());
        // This position is taken over by fileButton below, so jPanel2 is displaced.
        add(jPanel2, BorderLayout.SOUTH);

        fileButton.setText("File");
        fileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileButtonActionPerformed(evt);
            }
        });
        add(fileButton, BorderLayout.SOUTH);
    }

    private void filterTextKeyReleased(KeyEvent evt) {
        doSearch();
    }

    private void fileButtonActionPerformed(ActionEvent evt) {
        if (fileChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            customFile = fileChooser.getSelectedFile();
            pcs.firePropertyChange("", false, true);
        }
    }

    private JButton fileButton;
    private JTextField filterText;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane scrollPane;
}
