package com.belteza.api.about;

import com.belteza.api.Api;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

/**
 * The dialog is static, so every instance shares one window; each constructor call replaces its
 * panel.
 */
public class WhatsNew {

    private static ActionListener continueListener;
    private static final JDialog dialog = new JDialog();
    
    /**
     * The dialog is modal, so this constructor blocks until the continue button closes it.
     */
    public WhatsNew(BundleContext context){ 

        // Disposing ends the modal wait and lets the next constructor set up the shared dialog again.
        continueListener =  new ActionListener(){
            public void actionPerformed(ActionEvent e) { 
                dialog.dispose();
            }
        };
        
        dialog.setTitle("");
        dialog.setModal(true);
        dialog.setAlwaysOnTop(true);
        dialog.setUndecorated(true);

        JPanel mainPanel = new WhatsNewPanel(Api.getVersionInformation(context),
                                             Api.getBuildInformation(),
                                             continueListener);

        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(mainPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
    
    public boolean isVisible(){
        return dialog.isVisible();
    }
}
