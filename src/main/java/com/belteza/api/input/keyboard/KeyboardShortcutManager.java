/*
 * Keeps one static list of Shortcut objects, saves it to keyboard.sys under Api.ARENA_HOME_FOLDER
 * with Java serialization, and shows it in a shared KeyboardPanel. Shortcuts are registered
 * through syncShortcut, which returns the stored entry when one matches, so saved key choices win.
 * Stored entries not registered before the Api startup event are dropped then. Panel edits arrive
 * as property changes and are written back by storeChanges, which then notifies listeners added
 * here.
 */
package com.belteza.api.input.keyboard;

import com.belteza.api.Api;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manager the setting of shortcut keys
 *
 */
public class KeyboardShortcutManager {

    /**
     * Static fields initialize in declaration order. The panel exists when the constructor runs
     * through instance, but pcs is still null at that point, so the constructor must not reach
     * storeChanges.
     */
    private static final List<Shortcut> shortcuts = new ArrayList<>();
    private static final File keyboardFile = new File(Api.ARENA_HOME_FOLDER + "/keyboard.sys");
    private static final KeyboardPanel keyboardPanel = new KeyboardPanel();
    private static final KeyboardShortcutManager instance = new KeyboardShortcutManager();
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(shortcuts);


    /**
     * Private constructor
     */
    private KeyboardShortcutManager() {
        try {
            keyboardPanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    storeChanges();
                }
            });
            if (keyboardFile.exists()) {
                // Each loaded entry starts unsynced. Only those matched by syncShortcut before
                // startup survive the pruning below.
                FileInputStream fileIn = new FileInputStream(keyboardFile);

                try (ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    shortcuts.clear();
                    shortcuts.addAll((List<Shortcut>) in.readObject());
                    for (Shortcut cut : shortcuts) {
                        cut.synced = false;
                    }
                } finally {
                    fileIn.close();
                }
                // The panel receives the same list objects, so edits made in the panel change
                // these entries directly.
                keyboardPanel.refresh(shortcuts);
            }

            // On startup, remove loaded shortcuts that were never synced, i.e. all shortcuts that are no longer registered
            Api.addStartupListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    Api.removeStartupListener(this);
                    for (int i = 0; i < shortcuts.size(); i++) {
                        if (!shortcuts.get(i).synced) {
                            shortcuts.remove(i);
                            // Stepping i back rechecks the slot that the removal shifted into, so
                            // unsynced entries at 0 and 1 are both removed.
                            i--;
                        }
                    }
                }
            });


        } catch (IOException | ClassNotFoundException e) {
            // A read failure is only logged. The startup pruning is then never registered, because
            // that call comes later in the try.
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    /**
     * Add a listener for property changes, e.g. shortcuts
     *
     * @param pcl The listener
     */
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    /**
     * Get the instance
     *
     * @return The instance
     */
    public static KeyboardShortcutManager getInstance() {
        return instance;
    }

    /**
     * Get the associated panel
     *
     * @return The panel
     */
    public static KeyboardPanel getPanel() {
        return keyboardPanel;
    }

    /**
     * Store this information to file
     */
    public synchronized void storeChanges() {
        try {
            // Overwrites the file with the whole list. The event fires only after a successful
            // write, with the list as source and new value and a null old value, so it always
            // fires.
            FileOutputStream fileOut = new FileOutputStream(keyboardFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);

            try {
                out.writeObject(shortcuts);
                out.close();
            } finally {
                fileOut.close();
            }
            pcs.firePropertyChange("shortcuts", null, shortcuts);
        } catch (IOException e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    /**
     * Delete this shortcut
     *
     * @param name The a name, not part of the ID though
     */
    public synchronized void deleteShortcut(String name) {
        // Removes every entry whose title matches, not just the first. Titles are compared with
        // equals, so case matters.
        for (int i = 0; i < shortcuts.size(); i++) {
            if (shortcuts.get(i).title.equals(name)) {
                shortcuts.remove(i);
                i--;
            }
        }
        Collections.sort(shortcuts, new ShortcutComparator());
        keyboardPanel.refresh(shortcuts);
        storeChanges();
    }

    /**
     * Sync the shortcut
     *
     * @param shortcut The shortcut
     *
     * @return The shortcut
     */
    public synchronized Shortcut syncShortcut(Shortcut shortcut) {
        for (Shortcut sc : shortcuts) {
            // A stored match is marked synced and returned in place of the argument, carrying the
            // saved key and modifiers. The argument only takes the stored title, and nothing is
            // refreshed or written.
            if (sc.equals(shortcut)) {
                sc.synced = true;
                shortcut.title = sc.title;
                return sc;
            }
        }
        // A new shortcut is added, kept sorted by title, shown in the panel and saved at once, and
        // the argument itself is returned.
        shortcut.synced = true;
        shortcuts.add(shortcut);
        Collections.sort(shortcuts, new ShortcutComparator());
        keyboardPanel.refresh(shortcuts);
        storeChanges();
        return shortcut;
    }


    /**
     * Shortcut comparator, to sort the shortcut by name
     */
    private static class ShortcutComparator implements Comparator<Shortcut> {

        @Override
        public int compare(Shortcut o1, Shortcut o2) {
            return o1.title.compareTo(o2.title);
        }
    }
}
