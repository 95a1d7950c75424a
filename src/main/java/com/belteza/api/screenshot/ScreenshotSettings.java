/*
 * Holds one shared screenshot configuration panel and turns its values into the image size, scale,
 * force-draw flag and folder used for screenshots. A static initializer loads saved values into
 * the panel and saves all four values back on every panel change. It also registers a settings
 * menu action that shows the panel in a modal dialog. In orthographic mode, width and height come
 * from the viewport and the scale rather than from the panel fields.
 */
package com.belteza.api.screenshot;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ScreenshotSettings {

    private final static ScreenshotConfigPanel configPanel = new ScreenshotConfigPanel();

    /**
     * Time of the last oversize warning in milliseconds, used to show at most one warning per
     * second.
     */
    private static long lastImageSizeCheck = 0;

    static {
        String width = SystemSettings.getAttribute(ScreenshotSettings.class,"screenshotWidth");
        String height = SystemSettings.getAttribute(ScreenshotSettings.class,"screenshotHeight");
        String scale = SystemSettings.getAttribute(ScreenshotSettings.class,"screenshotScale");
        String force = SystemSettings.getAttribute(ScreenshotSettings.class,"screenshotForce");
        // Saved values are loaded only when a width was stored. The setters here fire panel
        // events, but no listener is attached yet, so loading does not write the values straight
        // back.
        if (width != null && !width.isEmpty()) {
            configPanel.setWidth(new Integer(width));
            configPanel.setHeight(new Integer(height));
            if (scale != null && !scale.isEmpty()) {
                configPanel.setScale(new Double(scale));
            }
            if (force != null && !force.isEmpty()) {
                configPanel.setForceDraw(new Boolean(force));
            }
        }
        // Every change writes all four values.
        configPanel.addConfigListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                SystemSettings.setAttribute(ScreenshotSettings.class,"screenshotWidth",""+configPanel.getImageWidth());
                SystemSettings.setAttribute(ScreenshotSettings.class,"screenshotHeight",""+configPanel.getImageHeight());
                SystemSettings.setAttribute(ScreenshotSettings.class,"screenshotScale",""+configPanel.getScale());
                SystemSettings.setAttribute(ScreenshotSettings.class,"screenshotForce",""+configPanel.getForceDraw());
            }
        });
        SystemSettings.addAttributeActionListener(Language.getTranslatedText("Api", "screenshot") + " "
                + Language.getTranslatedText("Api", "settings"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JDialog dialog = new JDialog();
                // The same panel instance goes into each new dialog. Swing moves a component to
                // its new parent, so the panel ends up in whichever dialog was opened last.
                dialog.getContentPane().add(ScreenshotSettings.configPanel);
                dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
                dialog.setTitle(Language.getTranslatedText("Api", "screenshot") + " "
                        + Language.getTranslatedText("Api", "settings"));
                // Modal, so setVisible blocks the caller until the dialog is closed; closing the
                // dialog disposes it.
                dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.pack();
                dialog.setResizable(false);
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Warns when the image would exceed Api.MAX_PIXEL_DIMENSION in either direction, using the
     * panel sizes or, in orthographic mode, sizes derived from the viewport. For example, a
     * viewport width of 1000 with a pixel size of 0.5 and a converted scale of 0.1 gives a
     * multiplier of 5 and a width of 5000.
     */
    private static void checkImageSize() {
        double width = configPanel.getImageWidth();
        double height = configPanel.getImageHeight();
        if (RenderSettings.isOrtho()) {
            double v = SystemSettings.convertMeasurement(configPanel.getScale(), false);
            double multiplier = RenderSettings.computePixelSizeAtDistance(RenderSettings.camera.center.distanceTo3(RenderSettings.camera.eye)) / v;
            width = (int)(RenderSettings.viewport[2] * multiplier);
            width = Math.max(10, width);
            height = (int)(RenderSettings.viewport[3] * multiplier);
            height = Math.max(10, height);
        }        
        long diff = System.currentTimeMillis()-lastImageSizeCheck;
        // getWidth and getHeight both call this method, so the 1000 ms gap stops a single
        // screenshot request from showing two dialogs.
        if ((width > Api.MAX_PIXEL_DIMENSION || height > Api.MAX_PIXEL_DIMENSION) && (diff > 1000)) {
            lastImageSizeCheck = System.currentTimeMillis();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "check_screenshot"), Language.getTranslatedText("Api", "image_large"), JOptionPane.WARNING_MESSAGE);
                }
            });
        }
    }
    
    public static int getWidth() {
        checkImageSize();
        int width = configPanel.getImageWidth();
        // Stand-alone mode ignores the panel and uses 3840 here and 2160 for height, unless
        // orthographic mode overrides the value below.
        if (Api.isStandAlone()) {
            width = 3840;
        }
        if (RenderSettings.isOrtho()) {
            double v = SystemSettings.convertMeasurement(configPanel.getScale(), false);
            double multiplier = RenderSettings.computePixelSizeAtDistance(RenderSettings.camera.center.distanceTo3(RenderSettings.camera.eye)) / v;
            width = (int)(RenderSettings.viewport[2] * multiplier);
            // Clamped to at least 10. A derived size above Api.MAX_PIXEL_DIMENSION also falls back
            // to 10, and checkImageSize has already queued the warning for that case.
            width = Math.max(10, width);
            if (width > Api.MAX_PIXEL_DIMENSION) {
                width = 10;
            }
        }
        return width;
    }

    public static double getOrthoScale() {
        return SystemSettings.convertMeasurement(configPanel.getScale(), false);
    }
    
    public static int getHeight() {
        checkImageSize();
        int height = configPanel.getImageHeight();
        if (Api.isStandAlone()) {
            height = 2160;
        }
        if (RenderSettings.isOrtho()) {
            double v = SystemSettings.convertMeasurement(configPanel.getScale(), false);
            double multiplier = RenderSettings.computePixelSizeAtDistance(RenderSettings.camera.center.distanceTo3(RenderSettings.camera.eye)) / v;
            height = (int)(RenderSettings.viewport[3] * multiplier);
            height = Math.max(10, height);
            if (height > Api.MAX_PIXEL_DIMENSION) {
                height = 10;
            }
        }
        return height;
    }
    
    public static boolean getForceDraw() {
        return configPanel.getForceDraw();
    }

    public static File getScreenshotFolder() {
        // Reads the shared static chooser, so this returns the folder last picked in any panel.
        return configPanel.getSnapshotFolder();
    }
    
}
