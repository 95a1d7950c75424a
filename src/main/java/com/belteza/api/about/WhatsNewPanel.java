/*
 * Content panel for a what's-new window. It shows an edition heading with an icon, a read-only
 * list of new features, a version line, and a bottom row holding a purchase button, a new-version
 * notice and a continue button. The constructor builds the layout in initComponents, then fills in
 * translated texts, the edition name, a DPI-scaled fixed size and the icon. The caller supplies
 * the continue listener, which is how the surrounding window gets closed. Without a license, that
 * button stays disabled during a ten-second countdown run on a separate thread.
 */
package com.belteza.api.about;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.VersionChecker;
import com.belteza.api.license.BeltezaLicenseChecker;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class WhatsNewPanel extends javax.swing.JPanel {

    public WhatsNewPanel(String version, String build, ActionListener continueListener) {
        initComponents();
        // Runs the network version check inside the constructor, so a slow server can delay
        // building the panel by up to the checker's 2000 ms connect and read timeouts.
        newVersionLabel.setVisible(VersionChecker.checkVersion());
        // initComponents sets the default heading; only the professional setting replaces it.
        if(SystemSettings.isProfessional())
            editionLabel.setText("Public Safety Edition");
        // Version and build are joined with a dot; for example, version 1.9.0 and build 1200 show
        // as 1.9.0.1200 after the translated label.
        versionLabel.setText(Language.getTranslatedText("Api", "version") + ": " + version + "." + build);
        jTextArea1.setCaretPosition(0);
        // The same scaled size is used for minimum, preferred and maximum; a DPI scale of 1.5
        // gives 900 by 750, and the int cast drops any fraction.
        setMinimumSize(new Dimension((int)(600 * LayoutHelper.getDPIScale()), (int)(500 * LayoutHelper.getDPIScale())));
        setPreferredSize(new Dimension((int)(600 * LayoutHelper.getDPIScale()), (int)(500 * LayoutHelper.getDPIScale())));
        setMaximumSize(new Dimension((int)(600 * LayoutHelper.getDPIScale()), (int)(500 * LayoutHelper.getDPIScale())));
        continueButton.setText(Language.getTranslatedText("Api", "continue"));
        purchaseButton.setText(Language.getTranslatedText("Api", "purchase"));
        purchaseButton.setBackground(Color.ORANGE);
        purchaseButton.setForeground(Color.BLACK);
        newLabel.setText(Language.getTranslatedText("Api", "whats_new"));
        continueButton.setIcon(Api.resizeIcon(new javax.swing.ImageIcon(WhatsNewPanel.class.getClassLoader().getResource("icons/continue.png"))));
        // Without a license, continue is disabled while a background thread counts from 10 down to
        // 1, one step per second, and then enables it again.
        if(! BeltezaLicenseChecker.hasLicense()){
            continueButton.setEnabled(false);
            new Thread(
                new Runnable(){
                    @Override
                    public void run(){
                        for(int i = 10; i > 0; --i){
                            continueButton.setText(Language.getTranslatedText("Api", "continue") + " (" + i + ")");
                            Api.sleep(1000);
                        }
                        // After ten steps of about one second each, the plain label comes back and
                        // the button is enabled, so the user waits about ten seconds.
                        continueButton.setText(Language.getTranslatedText("Api", "continue"));
                        continueButton.setEnabled(true);
                    }
                }
            ).start();
        }
        // The listener is attached even while the button is disabled; a disabled button fires no
        // action events, so it only takes effect once the countdown ends.
        continueButton.addActionListener(continueListener);
        purchaseButton.addActionListener(new java.awt.event.ActionListener(){
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e){
                try{
                    // Failures to open the browser, such as a platform without desktop support,
                    // are printed and otherwise ignored.
                    java.awt.Desktop.getDesktop().browse(new java.net.URI("http://www.vendor.example")); 
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        iconLabel.setIcon(new ImageIcon(WhatsNewPanel.class.getClassLoader().getResource("icons/datastudio.png")));
    }
    
    /**
     * URLEncoder turns spaces into '+', and the replace changes those to %20; UTF-8 is a charset
     * every JVM must support, so the RuntimeException wrap is not expected to run.
     */
    private static final String urlEncode(String value){
        try{
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch(UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Toggle model whose setSelected override ignores every call, so its selected state can only
     * be set once, through the constructor.
     */
    public class ReadOnlyToggleButtonModel extends JToggleButton.ToggleButtonModel {
        public ReadOnlyToggleButtonModel() {
        }

        public ReadOnlyToggleButtonModel(boolean selected) {
            // Calls super directly because this class's own setSelected does nothing.
            super.setSelected(selected);
        }
        @Override
        public void setSelected(boolean b) {
        }
    }

    /**
     * Builds the component tree, with the button row at PAGE_END, the feature list in CENTER, and
     * the icon and edition label at NORTH; the texts set here are defaults that the constructor
     * may replace.
     */
    private void initComponents() {

        buttonPanel = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        purchaseButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        continueButton = new javax.swing.JButton();
        newVersionLabel = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        newLabel = new javax.swing.JLabel();
        versionLabel = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        editionLabel = new javax.swing.JLabel();

        // The constructor overwrites these sizes with DPI-scaled ones after this method returns.
        setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 0, 10));
        setMinimumSize(new java.awt.Dimension(178, 300));
        setPreferredSize(new java.awt.Dimension(244, 300));
        setLayout(new java.awt.BorderLayout());

        buttonPanel.setLayout(new java.awt.BorderLayout());

        purchaseButton.setText("Purchase");
        jPanel4.add(purchaseButton);

        buttonPanel.add(jPanel4, java.awt.BorderLayout.WEST);

        continueButton.setText("Continue");
        continueButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jPanel5.add(continueButton);

        buttonPanel.add(jPanel5, java.awt.BorderLayout.LINE_END);

        newVersionLabel.setForeground(java.awt.Color.orange);
        newVersionLabel.setText("NEW VERSION AVAILABLE FOR DOWNLOAD");
        buttonPanel.add(newVersionLabel, java.awt.BorderLayout.CENTER);

        add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 1));
        jPanel1.setMaximumSize(new java.awt.Dimension(220, Integer.MAX_VALUE));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setMinimumSize(null);

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        // The feature list is fixed here, one newline-terminated item per line; edit this string
        // to change what the panel lists.
        jTextArea1.setText("- VPCX and VPCR support\n- Faster rendering\n- MapBox satellite mapping\n- Drag and Drop Point Cloud Files\n- Improved point snapping\n- Improved gaussian editing\n- Improved XRAY mode\n- Animator loop mode\n- XGRIDS LCC2 support\n- Night sky image credit: ESO/S. Brunier\n");
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jScrollPane1.setViewportView(jTextArea1);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        // Placeholder, which the constructor replaces with the translated heading.
        newLabel.setText("jLabel1");
        jPanel1.add(newLabel, java.awt.BorderLayout.PAGE_START);

        versionLabel.setText("jLabel1");
        jPanel1.add(versionLabel, java.awt.BorderLayout.PAGE_END);

        jPanel2.add(jPanel1, java.awt.BorderLayout.CENTER);

        add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.BorderLayout());

        iconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        iconLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel3.add(iconLabel, java.awt.BorderLayout.NORTH);

        editionLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 18)); // NOI18N
        editionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        editionLabel.setText("Studio Edition");
        editionLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel3.add(editionLabel, java.awt.BorderLayout.SOUTH);

        add(jPanel3, java.awt.BorderLayout.NORTH);
    }

    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton continueButton;
    private javax.swing.JLabel editionLabel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JLabel newLabel;
    private javax.swing.JLabel newVersionLabel;
    private javax.swing.JButton purchaseButton;
    private javax.swing.JLabel versionLabel;
}
