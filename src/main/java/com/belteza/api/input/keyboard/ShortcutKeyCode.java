/*
 * Wraps an AWT virtual key code with its display text, which KeyEvent.getKeyText supplies once at
 * construction.
 */
package com.belteza.api.input.keyboard;

import java.awt.event.KeyEvent;
import java.io.Serializable;

public class ShortcutKeyCode implements Serializable {

    public final int keyCode;
    public final String key;

    public ShortcutKeyCode(int keyCode) {
        this.key = KeyEvent.getKeyText(keyCode);
        this.keyCode = keyCode;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShortcutKeyCode)
            return ((ShortcutKeyCode) obj).keyCode == keyCode;
        return false;
    }
}
