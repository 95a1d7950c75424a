/*
 * Builds a five-row form of labeled controls for screenshot width and height, orthographic scale,
 * a force-draw checkbox and a folder picker, and offers getters and setters over the control
 * values. Every spinner or checkbox change goes through one PropertyChangeSupport. The folder
 * choice lives in a chooser held in a static field, so it is shared across instances and can be
 * read without one.
 */
package com.belteza.api.screenshot;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Screenshot options panel. Width, height, scale and checkbox changes are announced to listeners
 * added with addConfigListener. Picking a folder fires nothing.
 */
public class ScreenshotConfigPanel extends JPanel {

    /**
     * Source of the change events. Each fire passes an old value that differs from the new one, so
     * the equal-value check never suppresses an event.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Static, so each new panel replaces the chooser, and getSnapshotFolder reads from the most
     * recently built one.
     */
    private static BeltezaFileChooser snapshotChooser;

    private JButton folderButton;
    private JLabel folderLabel;
    private JLabel heightLabel;
    private JSpinner heightSpinner;
    private JCheckBox pointsCheckBox;
    private JLabel pointsLabel;
    private JLabel scaleLabel;
    private JSpinner scaleSpinner;
    private JLabel widthLabel;
    private JSpinner widthSpinner;

    public ScreenshotConfigPanel() {
        // Must run first, because the label and button fields below stay null until it creates
        // them; the translated texts then replace its English defaults.
        initComponents();
        snapshotChooser = new BeltezaFileChooser("*.*", Api.class);
        snapshotChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        widthLabel.setText(Language.getTranslatedText("Api", "width") + ":");
        heightLabel.setText(Language.getTranslatedText("Api", "height") + ":");
        folderLabel.setText(Language.getTranslatedText("Api", "folder") + ":");
        folderButton.setText(Language.getTranslatedText("Api", "select"));
        scaleLabel.setText(Language.getTranslatedText("Api", "ortho_scale"));
        pointsLabel.setText(Language.getTranslatedText("Api", "all_points"));
    }

    public boolean getForceDraw() {
        return pointsCheckBox.isSelected();
    }

    public void setForceDraw(boolean b) {
        pointsCheckBox.setSelected(b);
    }

    public int getImageWidth() {
        // The width and height models hold Integer values and the scale model holds Double values,
        // which these casts depend on.
        return (Integer) widthSpinner.getValue();
    }

    public int getImageHeight() {
        return (Integer) heightSpinner.getValue();
    }

    public double getScale() {
        return (Double) scaleSpinner.getValue();
    }

    public void setWidth(int w) {
        widthSpinner.setValue(w);
    }

    public void setHeight(int h) {
        heightSpinner.setValue(h);
    }

    public void setScale(double v) {
        scaleSpinner.setValue(v);
    }

    public void addConfigListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    /**
     * Shows the chooser later on the event thread. An approved pick becomes the chooser's current
     * directory, which is what getSnapshotFolder returns; a cancelled dialog leaves the folder
     * unchanged.
     */
    private static void setSnapshotFolder() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (snapshotChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                    snapshotChooser.setCurrentDirectory(snapshotChooser.getSelectedFile());
                }
            }
        });
    }

    public static File getSnapshotFolder() {
        return snapshotChooser.getCurrentDirectory();
    }

    private void initComponents() {

        widthLabel = new JLabel();
        widthSpinner = new JSpinner();
        heightLabel = new JLabel();
        heightSpinner = new JSpinner();
        scaleLabel = new JLabel();
        scaleSpinner = new JSpinner();
        pointsLabel = new JLabel();
        pointsCheckBox = new JCheckBox();
        folderLabel = new JLabel();
        folderButton = new JButton();

        // Five rows of two columns with 5-pixel gaps. Components fill row by row, so each label
        // must be added just before its control.
        setLayout(new GridLayout(5, 2, 5, 5));

        widthLabel.setText("Width:");
        add(widthLabel);

        // Starts at 1920 and allows 200 to 16384 with an arrow step of 100; the height model below
        // is the same except that it starts at 1080.
        widthSpinner.setModel(new SpinnerNumberModel(1920, 200, 16384, 100));
        widthSpinner.setAutoscrolls(true);
        widthSpinner.setBorder(BorderFactory.createEtchedBorder());
        widthSpinner.setDoubleBuffered(true);
        widthSpinner.setMaximumSize(null);
        widthSpinner.setMinimumSize(new Dimension(200, 20));
        widthSpinner.setPreferredSize(null);
        widthSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                widthSpinnerStateChanged(evt);
            }
        });
        add(widthSpinner);

        heightLabel.setText("Height:");
        add(heightLabel);

        heightSpinner.setModel(new SpinnerNumberModel(1080, 200, 16384, 100));
        heightSpinner.setAutoscrolls(true);
        heightSpinner.setBorder(BorderFactory.createEtchedBorder());
        heightSpinner.setDoubleBuffered(true);
        heightSpinner.setMaximumSize(null);
        heightSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                heightSpinnerStateChanged(evt);
            }
        });
        add(heightSpinner);

        scaleLabel.setText("Orthographic Scale 1:");
        add(scaleLabel);

        // Starts at 0.1 with a floor of 0.0001 and no upper bound. The arrow step of 1 is far
        // larger than the default, so one up-click from 0.1 gives 1.1.
        scaleSpinner.setModel(new SpinnerNumberModel(0.1D, 0.0001D, null, 1D));
        scaleSpinner.setAutoscrolls(true);
        scaleSpinner.setBorder(BorderFactory.createEtchedBorder());
        scaleSpinner.setDoubleBuffered(true);
        scaleSpinner.setMaximumSize(null);
        scaleSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                scaleSpinnerStateChanged(evt);
            }
        });
        add(scaleSpinner);

        pointsLabel.setText("All Points:");
        add(pointsLabel);
        pointsCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The old value is always the inverse of the new one, so the event fires on every
                // click. Only user clicks reach this listener, because setForceDraw does not
                // produce an action event.
                pcs.firePropertyChange("force", !pointsCheckBox.isSelected(), pointsCheckBox.isSelected());
            }
        });
        add(pointsCheckBox);

        folderLabel.setText("Folder:");
        add(folderLabel);

        folderButton.setText("Select");
        folderButton.setMaximumSize(null);
        folderButton.setMinimumSize(null);
        folderButton.setPreferredSize(null);
        folderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                folderButtonActionPerformed(evt);
            }
        });
        add(folderButton);
    }

    private void widthSpinnerStateChanged(ChangeEvent evt) {
        // An old value of 0 can never equal the new width, which is at least 200, so every change
        // reaches listeners, including changes made through setWidth.
        pcs.firePropertyChange("width", 0, ((Integer) widthSpinner.getValue()).intValue());
    }

    private void heightSpinnerStateChanged(ChangeEvent evt) {
        pcs.firePropertyChange("height", 0, ((Integer) heightSpinner.getValue()).intValue());
    }

    private void folderButtonActionPerformed(ActionEvent evt) {
        setSnapshotFolder();
    }

    private void scaleSpinnerStateChanged(ChangeEvent evt) {
        // The old value is an Integer and the new one a Double, so the two are never equal and the
        // event always fires.
        pcs.firePropertyChange("scale", 0, scaleSpinner.getValue());
    }
}
