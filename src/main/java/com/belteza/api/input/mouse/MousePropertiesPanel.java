/*
 * Shows two checkboxes, one for Y-axis inversion and one for wheel reversal. It saves them as
 * clip.invert and clip.wheel in the same mouse.properties file the FPV panel uses, and pushes both
 * values to every registered BeltezaMouseInterface. The saved values are read once, when the Api
 * startup listener fires. Each click reloads the file, sets its own key, rewrites the file and
 * sends both current states to the handlers. The handler list is static and shared by all
 * instances.
 */
package com.belteza.api.input.mouse;

import com.belteza.api.Api;
import com.belteza.api.Language;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MousePropertiesPanel extends JPanel {

    private final Properties properties = new Properties();
    private final File propertiesFile = new File(Api.ARENA_HOME_FOLDER + "/mouse.properties");
    private static final String INVERT = "clip.invert";
    private static final String WHEEL = "clip.wheel";
    /**
     * Registered handlers receive values only on the startup load or on a click, so a handler
     * added afterwards gets nothing until the next click.
     */
    private static final List<BeltezaMouseInterface> mouseInterfaces = new ArrayList<BeltezaMouseInterface>();

    public MousePropertiesPanel() {
        initComponents();
        inverteBox.setText(Language.getTranslatedText("Api", "invert"));
        wheelBox.setText(Language.getTranslatedText("Api", "reverse"));


        Api.addStartupListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener unregisters at once, so this load happens for a single startup
                // event.
                Api.removeStartupListener(this);
                if (propertiesFile.exists()) {
                    try (FileInputStream input = new FileInputStream(propertiesFile)) {
                        properties.load(input);
                        String result = properties.getProperty(INVERT);
                        // Each key is applied on its own, and a missing key leaves its checkbox at
                        // the default. Unlike the FPV panel, this panel notifies handlers whenever
                        // the file exists, even if neither key is present.
                        if (result != null && !result.isEmpty())
                            inverteBox.setSelected(Boolean.parseBoolean(result));
                        result = properties.getProperty(WHEEL);
                        if (result != null && !result.isEmpty())
                            wheelBox.setSelected(Boolean.parseBoolean(result));
                        setMouseSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        inverteBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The reload lets the other checkbox's key and the fpv.invert entry survive
                    // the full rewrite in flushSettings.
                    if (propertiesFile.exists()) {
                        try (FileInputStream input = new FileInputStream(propertiesFile)) {
                            properties.load(input);
                        }
                    }
                    properties.setProperty(INVERT, "" + inverteBox.isSelected());
                    flushSettings();
                    setMouseSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

        wheelBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Follows the same reload-then-set order as the invert box; only the wheel key
                    // changes, but handlers get both values.
                    if (propertiesFile.exists()) {
                        try (FileInputStream input = new FileInputStream(propertiesFile)) {
                            properties.load(input);
                        }
                    }
                    properties.setProperty(WHEEL, "" + wheelBox.isSelected());
                    flushSettings();
                    setMouseSettings();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the whole file with the in-memory properties. Errors are printed and ignored, so
     * handlers are still notified afterwards.
     */
    private void flushSettings() {
        try {
            FileOutputStream fos = new FileOutputStream(propertiesFile);
            properties.store(fos, "");
            fos.flush();
            fos.close();
        } catch (Exception f) {
            f.printStackTrace();
        }
    }

    private void setMouseSettings() {
        for (BeltezaMouseInterface handler : mouseInterfaces) {
            handler.invertWheel(wheelBox.isSelected());
            handler.invertY(inverteBox.isSelected());
        }
    }

    public static void addMouseHandler(BeltezaMouseInterface mouse) {
        mouseInterfaces.add(mouse);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        inverteBox = new JCheckBox();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        wheelBox = new JCheckBox();

        setLayout(new BorderLayout());

        // Stacks the invert row, an empty jPanel4 and the wheel row from top to bottom. Placing
        // the stack at NORTH keeps it at its natural height.
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));

        jPanel3.setLayout(new BorderLayout());

        // Fallback English text; the constructor replaces both labels with translated text right
        // after this method.
        inverteBox.setText("Invert Mouse Y Axis (Tilt)");
        jPanel3.add(inverteBox, BorderLayout.CENTER);

        jPanel1.add(jPanel3);

        jPanel4.setLayout(new BorderLayout());
        jPanel1.add(jPanel4);

        jPanel5.setLayout(new BorderLayout());

        wheelBox.setText("Reverse Wheel");
        jPanel5.add(wheelBox, BorderLayout.LINE_START);

        jPanel1.add(jPanel5);

        add(jPanel1, BorderLayout.NORTH);
    }

    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JCheckBox inverteBox;
    private JCheckBox wheelBox;
}
