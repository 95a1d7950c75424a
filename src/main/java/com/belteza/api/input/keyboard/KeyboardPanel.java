/*
 * Lets the user pick a shortcut from a list and edit its key and its Shift, Ctrl and Alt flags.
 * Choosing a shortcut copies its stored values into the editors. Editing any editor runs
 * updateShortcut, which rejects a combination that clashes with another listed shortcut. Otherwise
 * it changes the selected Shortcut in place and fires a "key update" property change. The
 * refreshing flag separates the two directions, so filling the editors from a shortcut, or
 * rebuilding the list through refresh, is not treated as an edit.
 */
package com.belteza.api.input.keyboard;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A Panel/GUI for use to set shortcut keys.
 *
 */
public class KeyboardPanel extends JPanel {

    /**
     * True while code, not the user, is changing the combos. updateShortcut returns at once while
     * it is set.
     */
    private boolean refreshing = false;
    private JCheckBox altCheckBox;
    private JCheckBox ctrlCheckBox;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JComboBox keyComboBox;
    private JCheckBox shiftCheckBox;
    private JComboBox shortcutCombo;


    /**
     * Constructor
     */
    public KeyboardPanel() {
        initComponents();
        ((TitledBorder) getBorder()).setTitle(Language.getTranslatedText("Api", "shortcut_manager"));
        ((TitledBorder) jPanel1.getBorder()).setTitle(Language.getTranslatedText("Api", "settings"));

        // Selecting an item in keyComboBox fires its action listener. Without the flag, that would
        // call updateShortcut while the checkboxes still hold the previous shortcut's modifiers,
        // and it would save the new key with those old modifiers. Checkbox setSelected fires no
        // action event. The selection is null while the list is being emptied.
        shortcutCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshing = true;
                Shortcut sc = (Shortcut) shortcutCombo.getSelectedItem();
                if (sc != null) {
                    keyComboBox.setSelectedItem(sc.keyCode);
                    shiftCheckBox.setSelected(sc.shift);
                    ctrlCheckBox.setSelected(sc.ctrl);
                    altCheckBox.setSelected(sc.alt);
                }
                refreshing = false;
            }
        });

        // The items appear in the key list in this order: A to Z, space, 0 to 9, numpad 0 to 9,
        // the arrows, plus, minus, then F1 to F12.
        keyComboBox.removeAllItems();

        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_A));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_B));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_C));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_D));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_E));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_G));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_H));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_I));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_J));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_K));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_L));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_M));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_N));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_O));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_P));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_Q));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_R));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_S));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_T));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_U));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_V));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_W));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_X));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_Y));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_Z));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_SPACE));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_0));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_1));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_2));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_3));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_4));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_5));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_6));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_7));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_8));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_9));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD0));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD1));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD2));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD3));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD4));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD5));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD6));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD7));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD8));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_NUMPAD9));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_UP));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_DOWN));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_LEFT));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_RIGHT));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_PLUS));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_MINUS));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F1));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F2));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F3));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F4));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F5));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F6));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F7));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F8));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F9));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F10));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F11));
        keyComboBox.addItem(new ShortcutKeyCode(KeyEvent.VK_F12));

        // Listeners are attached only after the items are added. The first addItem selects its
        // item and fires an action event, which would otherwise reach updateShortcut.
        keyComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateShortcut();
            }
        });

        // A modifier toggled by the user goes through the same conflict check as a key change.
        shiftCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateShortcut();
            }
        });

        ctrlCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateShortcut();
            }
        });

        altCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateShortcut();
            }
        });
    }

    /**
     * Check whether this shortcut conflicts with the shortcuts in this manager
     *
     * @param shortcut The shortcut to test
     *
     * @return The shortcut that it conflicts with; null on none.
     */
    private Shortcut checkForConflicts(Shortcut shortcut) {
        // Scans the list in order, skipping items equal to the candidate. It returns the first
        // other item whose keys clash by keyClash, so when two items clash only the earlier one is
        // reported.
        for (int i = 0; i < shortcutCombo.getItemCount(); i++) {
            Shortcut test = (Shortcut) shortcutCombo.getItemAt(i);
            if (!test.equals(shortcut)) {
                if (shortcut.keyClash(test)) {
                    return test;
                }
            }
        }
        return null;
    }

    /**
     * Update the current shortcut
     */
    private void updateShortcut() {
        if (!refreshing) {
            Shortcut sc = (Shortcut) shortcutCombo.getSelectedItem();
            if (sc != null) {
                // A separate candidate is checked first so that the selected shortcut stays
                // untouched when a clash is found. The modifiers are passed as shift, alt, ctrl,
                // which differs from the on-screen order of shift, ctrl, alt.
                Shortcut test = new Shortcut(sc.nameID, sc.title, (ShortcutKeyCode) keyComboBox.getSelectedItem(), shiftCheckBox.isSelected(),
                                             altCheckBox.isSelected(), ctrlCheckBox.isSelected());
                Shortcut conflicted = checkForConflicts(test);
                if (conflicted == null) {
                    // The listed Shortcut object itself is changed, so any holder of that same
                    // object sees the new key at once. The property change has a null old value,
                    // so it always fires, and a listener can persist it.
                    sc.keyCode = (ShortcutKeyCode) keyComboBox.getSelectedItem();
                    sc.ctrl = ctrlCheckBox.isSelected();
                    sc.alt = altCheckBox.isSelected();
                    sc.shift = shiftCheckBox.isSelected();
                    firePropertyChange("key update", null, sc);
                } else {
                    // On a conflict, the shortcut stays unchanged, and once the warning is closed
                    // the editors show its stored key and modifiers again.
                    JOptionPane.showMessageDialog(getParent().getParent(),
                                                  Language.getTranslatedText("Api", "settings_conflict") + ":\n " + conflicted.title + "\n\n " +
                                                          Language.getTranslatedText("Api", "select_different_key"),
                                                  Language.getTranslatedText("Api", "key_conflict"), JOptionPane.ERROR_MESSAGE, Api.resizeIcon(
                            new ImageIcon(SystemSettings.class.getResource("/icons/keyboard.png")), 32));
                    // JComboBox fires an action event even when the item is already selected, so
                    // this runs the selection listener above.
                    shortcutCombo.setSelectedItem(sc);
                }
            }
        }
    }

    /**
     * Refresh the panel
     *
     * @param shortcuts The shortcuts
     */
    public void refresh(List<Shortcut> shortcuts) {
        // Rebuilds the list from the given shortcuts in their given order, adding the objects
        // themselves, so edits made here change the caller's entries. Emptying fires a null
        // selection. Adding the first item selects it, which makes the selection listener load
        // that shortcut into the editors.
        refreshing = true;
        shortcutCombo.removeAllItems();
        for (Shortcut sc : shortcuts) {
            shortcutCombo.addItem(sc);
        }
        refreshing = false;
    }

    /**
     * The two titled borders set here are later retitled with translated text by the constructor,
     * which casts them to TitledBorder. The four "Item" strings stay in shortcutCombo until
     * refresh replaces them.
     */
    private void initComponents() {

        shortcutCombo = new JComboBox<>();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        keyComboBox = new JComboBox<>();
        shiftCheckBox = new JCheckBox();
        ctrlCheckBox = new JCheckBox();
        altCheckBox = new JCheckBox();

        setBorder(BorderFactory.createTitledBorder("Shortcut Manager"));
        setLayout(new BorderLayout());

        shortcutCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        add(shortcutCombo, BorderLayout.NORTH);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Settings"));
        jPanel1.setLayout(new BorderLayout());

        // The key combo and the three checkboxes stack vertically, pinned to the top of the
        // settings box by BorderLayout.NORTH.
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.PAGE_AXIS));
        jPanel2.add(keyComboBox);

        shiftCheckBox.setText("Shift");
        jPanel2.add(shiftCheckBox);

        ctrlCheckBox.setText("Ctrl");
        jPanel2.add(ctrlCheckBox);

        altCheckBox.setText("Alt");
        jPanel2.add(altCheckBox);

        jPanel1.add(jPanel2, BorderLayout.NORTH);

        add(jPanel1, BorderLayout.CENTER);
    }

}
