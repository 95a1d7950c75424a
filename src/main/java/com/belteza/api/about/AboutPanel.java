package com.belteza.api.about;

import com.belteza.api.ui.helpers.LogHelper;

import org.osgi.framework.BundleContext;

public class AboutPanel extends javax.swing.JPanel {

    public AboutPanel(String licenseString, BundleContext context) {
        initComponents();
        // Errors while filling the license text or the build label are logged, not thrown, so the
        // panel still builds; the version label is set outside this guard, so an exception there
        // reaches the caller.
        try{
            licenseText.setText(licenseString);
            // Moves the caret to the start so the view opens on the first license entry and not
            // where setText left it.
            licenseText.setCaretPosition(0);
            buildLabel.setText("Build: " + com.belteza.api.Api.getBuildInformation());
        } catch(Exception e){
            LogHelper.logError(getClass(), e.getStackTrace());
        }
        versionLabel.setText("Version: " + com.belteza.api.Api.getVersionInformation(context));
    }

    /**
     * Creates and lays out every child; it must run before the constructor touches any field,
     * since each one is null until then.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        licenseScroll = new javax.swing.JScrollPane();
        licenseText = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        versionLabel = new javax.swing.JLabel();
        buildLabel = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();

        jLabel1.setText("jLabel1");

        // Fixed 320 by 475 size: the license scroll takes its preferred 250 pixels in the SOUTH
        // slot and the label grid gets the rest in CENTER.
        setMinimumSize(new java.awt.Dimension(320, 475));
        setPreferredSize(new java.awt.Dimension(320, 475));
        setLayout(new java.awt.BorderLayout());

        licenseScroll.setMinimumSize(new java.awt.Dimension(23, 250));
        licenseScroll.setPreferredSize(new java.awt.Dimension(244, 250));

        licenseText.setEditable(false);
        licenseText.setColumns(20);
        licenseText.setLineWrap(true);
        licenseText.setRows(5);
        licenseScroll.setViewportView(licenseText);

        add(licenseScroll, java.awt.BorderLayout.SOUTH);

        // Five rows match the five labels added below, one label per row, with 1-pixel gaps.
        jPanel1.setLayout(new java.awt.GridLayout(5, 1, 1, 1));

        versionLabel.setFont(versionLabel.getFont().deriveFont(14.0f));
        versionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text, which the constructor replaces with the real version.
        versionLabel.setText("Version: 1.9.0");
        jPanel1.add(versionLabel);

        buildLabel.setFont(buildLabel.getFont().deriveFont(14.0f));
        buildLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        buildLabel.setText("Build:");
        jPanel1.add(buildLabel);

        jLabel6.setFont(jLabel6.getFont().deriveFont(14.0f));
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel6.setText("Web: www.vendor.example");
        jPanel1.add(jLabel6);

        jLabel7.setFont(jLabel7.getFont().deriveFont(14.0f));
        jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel7.setText("Email: info@vendor.example");
        jPanel1.add(jLabel7);

        jLabel8.setFont(jLabel8.getFont().deriveFont(14.0f));
        jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel8.setText("Copyright (C) Example Vendor Ltd, All Rights Reserved");
        jPanel1.add(jLabel8);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JLabel buildLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane licenseScroll;
    private javax.swing.JTextArea licenseText;
    private javax.swing.JLabel versionLabel;
}
