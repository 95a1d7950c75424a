/*
 * Groups mouse settings panels as tabs down the left edge, each one labelled with vertically drawn
 * text.
 */
package com.belteza.api.input.mouse;

import com.belteza.api.ui.VerticalLabelUI;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class MousePanel extends JPanel {

    public MousePanel() {
        initComponents();
    }

    public void addPanel(String title, JPanel panel) {
        // The tab is appended with no title and its header is then replaced by the label;
        // getTabCount() - 1 is the index of the tab just added.
        jTabbedPane1.addTab(null, panel);
        JLabel tabLabel = new JLabel(title);
        tabLabel.setUI(new VerticalLabelUI(false));
        jTabbedPane1.setTabComponentAt(jTabbedPane1.getTabCount() - 1, tabLabel);
    }

    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();

        setLayout(new BorderLayout());

        jTabbedPane1.setTabPlacement(JTabbedPane.LEFT);
        add(jTabbedPane1, BorderLayout.CENTER);
    }

    private JTabbedPane jTabbedPane1;
}
