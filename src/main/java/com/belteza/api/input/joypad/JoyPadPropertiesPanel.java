/*
 * Gives the user a checkbox and four sliders, each running 0 to 10, for joypad settings. It keeps
 * them in joy.properties under Api.ARENA_HOME_FOLDER and pushes them to JoyPad. Saved values are
 * read only when the Api startup event arrives: they set the widgets, and then setNavSettings
 * hands every widget value to JoyPad. After that, each widget change writes its key into the
 * shared Properties object, rewrites the whole file through flushSettings and reapplies all five
 * values.
 */
package com.belteza.api.input.joypad;

import com.belteza.api.Api;
import com.belteza.api.Language;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Settings panel/GUI for the JoyPad
 *
 */
public class JoyPadPropertiesPanel extends JPanel {


    /**
     * Holds every key read from or written to the file. The startup loader and all five listeners
     * share this one object, so each flush writes every key known so far, not just the one that
     * changed.
     */
    private final Properties properties = new Properties();
    private final File propertiesFile = new File(Api.ARENA_HOME_FOLDER + "/joy.properties");
    /**
     * Keys in joy.properties. SPEED, ROTATE, NULL and NULL_ROTATION hold slider integers as text,
     * and INVERT holds "true" or "false".
     */
    private static final String INVERT = "joy.invert";
    private static final String SPEED = "joy.speed";
    private static final String ROTATE = "joy.rotate";
    private static final String NULL = "joy.null";
    private static final String NULL_ROTATION = "joy.nullRotation";

    private JPanel jPanel2;
    private JSlider movementSlider;
    private JLabel movmentLabel;
    private JLabel nullLabel;
    private JLabel nullRotateLabel;
    private JSlider nullRotateSlider;
    private JSlider nullSlider;
    private JCheckBox reverseCheckBox;
    private JLabel rotationLabel;
    private JSlider rotationSlider;


    /**
     * Constructor
     */
    public JoyPadPropertiesPanel() {
        // The components must exist before the lines below set their texts and attach listeners.
        // The translated texts replace the English placeholders set in initComponents.
        initComponents();

        reverseCheckBox.setText(Language.getTranslatedText("Api", "invert"));
        movmentLabel.setText(Language.getTranslatedText("Api", "movement"));
        rotationLabel.setText(Language.getTranslatedText("Api", "rotation"));
        nullLabel.setText(Language.getTranslatedText("Api", "zone") + " : " + Language.getTranslatedText("Api", "movement"));
        nullRotateLabel.setText(Language.getTranslatedText("Api", "zone") + " : " + Language.getTranslatedText("Api", "rotation"));

        // Loading waits for the startup event. Until then the widgets keep their defaults
        // (unchecked, sliders at 5) and this panel passes nothing to JoyPad.
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener removes itself so that it handles a single startup event.
                Api.removeStartupListener(this);
                if (propertiesFile.exists()) {
                    try (FileInputStream input = new FileInputStream(propertiesFile)) {
                        properties.load(input);
                        // A missing or empty key leaves its widget as it is. Setting a slider to a
                        // different value fires that slider's change listener below, which writes
                        // the same value back and rewrites the file. setSelected on the checkbox
                        // fires no action event, so it causes no write.
                        String result = properties.getProperty(INVERT);
                        if (result != null && !result.isEmpty()) {
                            reverseCheckBox.setSelected(Boolean.parseBoolean(result));
                        }
                        result = properties.getProperty(SPEED);
                        if (result != null && !result.isEmpty()) {
                            // parseInt throws on non-numeric text, and the catch then skips the
                            // remaining keys and the final setNavSettings call. JSlider clamps
                            // out-of-range numbers, so "15" becomes 10 and "-3" becomes 0.
                            movementSlider.setValue(Integer.parseInt(result));
                        }
                        result = properties.getProperty(ROTATE);
                        if (result != null && !result.isEmpty()) {
                            rotationSlider.setValue(Integer.parseInt(result));
                        }
                        result = properties.getProperty(NULL);
                        if (result != null && !result.isEmpty()) {
                            nullSlider.setValue(Integer.parseInt(result));
                        }
                        result = properties.getProperty(NULL_ROTATION);
                        if (result != null && !result.isEmpty()) {
                            nullRotateSlider.setValue(Integer.parseInt(result));
                        }
                        setNavSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no file, JoyPad still receives the defaults: unchecked and 5 on each
                    // slider. The file is first written only when a widget changes.
                    setNavSettings();
                }

            }
        });

        // All five listeners follow the same order: record the value, rewrite the file, then
        // reapply everything. If the write fails, the error is printed and the reapply is skipped,
        // so JoyPad keeps its previous values while properties already holds the new one.
        reverseCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    properties.setProperty(INVERT, "" + reverseCheckBox.isSelected());
                    flushSettings();
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

        // A change event fires for each value reported while the knob is dragged, so the file may
        // be rewritten and JoyPad updated several times during a single drag.
        movementSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    properties.setProperty(SPEED, "" + movementSlider.getValue());
                    flushSettings();
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

        rotationSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    properties.setProperty(ROTATE, "" + rotationSlider.getValue());
                    flushSettings();
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

        nullSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    properties.setProperty(NULL, "" + nullSlider.getValue());
                    flushSettings();
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });
        nullRotateSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    properties.setProperty(NULL_ROTATION, "" + nullRotateSlider.getValue());
                    flushSettings();
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

    }

    /**
     * Rewrites joy.properties with every current value and closes the file
     */
    private void flushSettings() throws IOException {
        // FileOutputStream truncates the file, and store writes every key in properties after a
        // comment header. The stream closes even if store throws, and the IOException passes to
        // the calling listener.
        try (FileOutputStream output = new FileOutputStream(propertiesFile)) {
            properties.store(output, "");
        }
    }

    /**
     * Apply the current user settings
     */
    private void setNavSettings() {
        // Pushes all five values together, whichever one changed: the checkbox goes to
        // JoyPad.reverse and the sliders to speed, rotation and the two null settings.
        JoyPad.reverse(reverseCheckBox.isSelected());
        JoyPad.setSpeed(movementSlider.getValue());
        JoyPad.setRotation(rotationSlider.getValue());
        JoyPad.setNull(nullSlider.getValue());
        JoyPad.setNullRotate(nullRotateSlider.getValue());
    }

    /**
     * Create and lay out the form components.
     */
    private void initComponents() {

        jPanel2 = new JPanel();
        reverseCheckBox = new JCheckBox();
        movmentLabel = new JLabel();
        movementSlider = new JSlider();
        rotationLabel = new JLabel();
        rotationSlider = new JSlider();
        nullLabel = new JLabel();
        nullSlider = new JSlider();
        nullRotateLabel = new JLabel();
        nullRotateSlider = new JSlider();

        setLayout(new BorderLayout());

        // Nine rows for nine children: the checkbox, then each of the four labels followed by its
        // slider.
        jPanel2.setLayout(new GridLayout(9, 1));

        reverseCheckBox.setText("Reverse");
        jPanel2.add(reverseCheckBox);

        movmentLabel.setText("Movement");
        jPanel2.add(movmentLabel);

        // Runs from JSlider's default minimum of 0 to 10 in steps of one and starts at 5. That is
        // the value JoyPad keeps when the file lacks this key.
        movementSlider.setMajorTickSpacing(1);
        movementSlider.setMaximum(10);
        movementSlider.setPaintTicks(true);
        movementSlider.setSnapToTicks(true);
        movementSlider.setValue(5);
        jPanel2.add(movementSlider);

        rotationLabel.setText("Rotation");
        jPanel2.add(rotationLabel);

        rotationSlider.setMajorTickSpacing(1);
        rotationSlider.setMaximum(10);
        rotationSlider.setPaintTicks(true);
        rotationSlider.setSnapToTicks(true);
        rotationSlider.setValue(5);
        jPanel2.add(rotationSlider);

        nullLabel.setText("Null");
        jPanel2.add(nullLabel);

        nullSlider.setMajorTickSpacing(1);
        nullSlider.setMaximum(10);
        nullSlider.setPaintTicks(true);
        nullSlider.setSnapToTicks(true);
        nullSlider.setValue(5);
        jPanel2.add(nullSlider);

        nullRotateLabel.setText("Null");
        jPanel2.add(nullRotateLabel);

        nullRotateSlider.setMajorTickSpacing(1);
        nullRotateSlider.setMaximum(10);
        nullRotateSlider.setPaintTicks(true);
        nullRotateSlider.setSnapToTicks(true);
        nullRotateSlider.setValue(5);
        jPanel2.add(nullRotateSlider);

        // NORTH keeps the grid at its preferred height instead of stretching it over the panel.
        add(jPanel2, BorderLayout.NORTH);
    }

}
