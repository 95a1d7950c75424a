/*
 * Holds one keyboard binding, made of a key plus the Shift, Alt and Ctrl states it needs and named
 * by nameID, and tests key events against it. A match consumes the event, so any later shortcut
 * tested with that same event fails.
 */
package com.belteza.api.input.keyboard;

import com.belteza.api.rendering.RenderSettings;

import java.awt.event.KeyEvent;
import java.io.Serializable;

public class Shortcut implements Serializable {

    public String nameID = "";
    public String title = "";
    public ShortcutKeyCode keyCode = null;
    public boolean shift = false;
    public boolean alt = false;
    public boolean ctrl = false;
    public boolean synced = false;

    public Shortcut(String nameID, String title, ShortcutKeyCode code, boolean shift, boolean alt, boolean ctrl) {
        this.nameID = nameID;
        this.keyCode = code;
        this.title = title;
        this.shift = shift;
        this.alt = alt;
        this.ctrl = ctrl;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Shortcut)
            return nameID.compareTo(((Shortcut) obj).nameID) == 0;
        return false;
    }

    /**
     * Needs the rendering component focused and keyCode set. The phase is read from paramString
     * text, so key-typed events never match. Ctrl also accepts Meta, so Meta+S fires a ctrl=true
     * binding on S.
     */
    public boolean isEvent(KeyEvent event, boolean released) {
        if (RenderSettings.getRenderingComponent().hasFocus()) {
            boolean trigger = event.paramString().toLowerCase().contains("released");
            if (!released) trigger = event.paramString().toLowerCase().contains("pressed");
            if (trigger) {
                if (!event.isConsumed() && event.isAltDown() == alt && event.isShiftDown() == shift && (event.isControlDown() || event.isMetaDown()) == ctrl) {
                    if (event.getKeyCode() == keyCode.keyCode) {
                        event.consume();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isEvent(KeyEvent event) {
        return isEvent(event, true);
    }

    /**
     * Ignores nameID and compares only key and modifiers, so it finds two bindings that would fire
     * on the same keystroke.
     */
    public boolean keyClash(Shortcut shortcut) {
        return shortcut.alt == alt && shortcut.shift == shift && shortcut.ctrl == ctrl && shortcut.keyCode.keyCode == keyCode.keyCode;
    }
}
