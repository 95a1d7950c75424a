/*
 * Shows one checkbox for inverting the FPV Y axis, saves it under fpv.invert in mouse.properties
 * in the home folder, and pushes the value to every registered BeltezaFPVMouseInterface. The saved
 * value is read once, when the Api startup listener fires. Each later click rewrites the file and
 * notifies the handlers again. The handler list is static, so all panels share it, while each
 * panel keeps its own Properties copy.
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

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FPVMousePropertiesPanel extends JPanel {

    /**
     * Handlers hear from a panel only when the startup value is applied or on a click, so a
     * handler added later gets nothing until the next click.
     */
    private static final List<BeltezaFPVMouseInterface> mouseInterfaces = new ArrayList<BeltezaFPVMouseInterface>();
    private final Properties properties = new Properties();
    private final File propertiesFile = new File(Api.ARENA_HOME_FOLDER + "/mouse.properties");
    private static final String INVERT = "fpv.invert";
    private JCheckBox inverteBox;

    public FPVMousePropertiesPanel() {
        initComponents();
        inverteBox.setText(Language.getTranslatedText("Api", "invert"));

        Api.addStartupListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener removes itself so that it runs for a single startup event only.
                Api.removeStartupListener(this);
                if (propertiesFile.exists()) {
                    try (FileInputStream input = new FileInputStream(propertiesFile)) {
                        properties.load(input);
                        String result = properties.getProperty(INVERT);
                        // A missing or empty key leaves the checkbox at its default and notifies
                        // no handlers.
                        if (result != null && !result.isEmpty()) {
                            inverteBox.setSelected(Boolean.parseBoolean(result));
                            setMouseSettings();
                        }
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
                    // The file is reloaded first so that keys other panels wrote to it, such as
                    // the clip.* entries, survive, because flushSettings replaces the whole file.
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
    }

    /**
     * Failures are printed and swallowed, so the handlers are still notified even if the file was
     * not written.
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
        for (BeltezaFPVMouseInterface handler : mouseInterfaces) {
            handler.invertFPVY(inverteBox.isSelected());
        }
    }

    public static void addMouseHandler(BeltezaFPVMouseInterface mouse) {
        mouseInterfaces.add(mouse);
    }

    private void initComponents() {
        inverteBox = new JCheckBox();

        setLayout(new BorderLayout());

        inverteBox.setText("Invert Mouse Y Axis");
        add(inverteBox, BorderLayout.NORTH);
    }
}
