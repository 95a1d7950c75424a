/*
 * Ties the keyboard shortcut panel to a tool whose title is translated and whose icon is loaded
 * from the classpath.
 */
package com.belteza.api.input.keyboard;

import com.belteza.api.Language;
import com.belteza.api.data.BasicTool;
import com.belteza.api.ui.helpers.LayoutHelper;

import javax.swing.ImageIcon;

public class KeyboardShortcutTool extends BasicTool {

    public KeyboardShortcutTool() {
        super(Language.getTranslatedText("Api", "keyboard_shortcuts"),
                new ImageIcon(KeyboardShortcutTool.class.getClassLoader().getResource("icons/keyboard.png")),
                true, false);
    }

    @Override
    public void setActive(boolean newValue) {
        // The flag changes before setEditor shows or removes the panel, and listeners then get the
        // old and new values.
        boolean oldValue = active;
        active = newValue;
        // set active/remove panel
        KeyboardShortcutManager.getInstance();
        LayoutHelper.setEditor(active, KeyboardShortcutManager.getPanel(), this);
        pcs.firePropertyChange("active", oldValue, newValue);
    }
}
