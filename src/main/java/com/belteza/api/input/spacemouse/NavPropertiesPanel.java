/*
 * Shows two sliders that set the space mouse's movement and rotation speed, and keeps both values
 * in a properties file in the application home folder. When the application's startup event fires,
 * the saved values are read into the sliders and pushed to SpaceMouse. After that, each slider
 * change writes the whole property set back to disk and pushes both slider positions again. The
 * Properties object and the file are shared by the startup listener and both slider listeners.
 */
package com.belteza.api.input.spacemouse;

import com.belteza.api.Api;
import com.belteza.api.Language;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NavPropertiesPanel extends JPanel {

    /**
     * The stored navigator settings.
     */
    private final Properties properties;
    /**
     * The file the navigator settings are read from and written to.
     */
    private final File propertiesFile;

    /**
     * The name of the invert property
     */
    private static final String INVERT = "nav.invert";

    /**
     * The name of the Movement speed property
     */
    private static final String SPEED = "nav.speed";

    /**
     * The name of the Rotation speed property
     */
    private static final String ROTATE = "nav.rotate";


    /**
     * Creates new form NavPropertiesPanel
     */
    public NavPropertiesPanel() {
        this.properties = new Properties();
        this.propertiesFile = new File(Api.ARENA_HOME_FOLDER + "/navigator.properties");
        // The components must exist before the translated labels below replace their default
        // English text.
        initComponents();
        movmentLabel.setText(Language.getTranslatedText("Api", "movement"));
        rotationLabel.setText(Language.getTranslatedText("Api", "rotation"));
        // Loading waits for the startup event, and the listener removes itself first, so it reads
        // the file at most once.
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Api.removeStartupListener(this);
                // With no file yet, the sliders keep their default of 5 and nothing is pushed to
                // SpaceMouse here.
                if (propertiesFile.exists()) {
                    try (FileInputStream input = new FileInputStream(propertiesFile)) {

                        properties.load(input);
                        String result = properties.getProperty(INVERT);
                        if (result != null && !result.isEmpty()) {
                        }

                        // A value that is not an integer makes parseInt throw, and the catch below
                        // prints it and skips the remaining keys and the push to SpaceMouse.
                        // JSlider clamps a number outside 0 to 10 into that range.
                        result = properties.getProperty(SPEED);
                        if (result != null && !result.isEmpty()) {
                            movementSlider.setValue(Integer.parseInt(result));
                        }

                        result = properties.getProperty(ROTATE);
                        if (result != null && !result.isEmpty()) {
                            rotationSlider.setValue(Integer.parseInt(result));
                        }
                        // Applies both slider positions, including one whose key was absent and so
                        // kept its default.
                        setNavSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        movementSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    // Stores the value as a decimal string, for example "7", which parseInt reads
                    // back at startup.
                    properties.setProperty(SPEED, "" + movementSlider.getValue());
                    // Each write replaces the file with the full property set, so both speeds stay
                    // saved whichever slider moved.
                    try (FileOutputStream output = new FileOutputStream(propertiesFile)) {
                        properties.store(output, "");
                    }
                    // If the write fails, the catch skips this, and SpaceMouse keeps its previous
                    // speed.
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
                    try (FileOutputStream output = new FileOutputStream(propertiesFile)) {
                        properties.store(output, "");
                    }
                    setNavSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }

        });
    }

    /**
     * Passes the integer slider positions to SpaceMouse, which multiplies them into each polled
     * axis change.
     */
    private void setNavSettings() {
        SpaceMouse.setSpeed(movementSlider.getValue());
        SpaceMouse.setRotation(rotationSlider.getValue());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        movmentLabel = new JLabel();
        movementSlider = new JSlider();
        rotationLabel = new JLabel();
        rotationSlider = new JSlider();

        setLayout(new BorderLayout());

        // Four rows and a computed column count stack the label, slider, label and slider
        // vertically.
        jPanel1.setLayout(new GridLayout(4, 0));

        movmentLabel.setText("Movement");
        jPanel1.add(movmentLabel);

        // With the default minimum of 0, snapping to ticks of 1 limits each slider to the whole
        // numbers 0 to 10.
        movementSlider.setMajorTickSpacing(1);
        movementSlider.setMaximum(10);
        movementSlider.setPaintTicks(true);
        movementSlider.setSnapToTicks(true);
        movementSlider.setValue(5);
        jPanel1.add(movementSlider);

        rotationLabel.setText("Rotation");
        jPanel1.add(rotationLabel);

        rotationSlider.setMajorTickSpacing(1);
        rotationSlider.setMaximum(10);
        rotationSlider.setPaintTicks(true);
        rotationSlider.setSnapToTicks(true);
        rotationSlider.setValue(5);
        jPanel1.add(rotationSlider);

        // PAGE_START keeps the stack at the top at its preferred height.
        add(jPanel1, BorderLayout.PAGE_START);
    }


    private JPanel jPanel1;
    private JSlider movementSlider;
    private JLabel movmentLabel;
    private JLabel rotationLabel;
    private JSlider rotationSlider;
}
