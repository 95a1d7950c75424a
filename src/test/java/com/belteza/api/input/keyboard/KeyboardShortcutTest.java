/*
 * Drives the keyboard shortcuts through the same routes a running program uses: key releases
 * handed to each key listener of a canvas, selections in the shortcut panel's combo boxes, and
 * keyboard.sys read back with Java serialization. One test checks that only an unmodified Space
 * toggles ViewTracker's first-person flag. Another checks that a new key is written to the file
 * while a key held by another shortcut is refused with a dialog. The last checks that loading an
 * empty file leaves no handle on it. All tests share one temporary home folder set for the class.
 */
package com.belteza.api.input.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.belteza.api.Api;
import com.belteza.api.input.InputSettingsTest;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.view.ViewTracker;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The keyboard shortcuts: Space switches the view through the viewer's key listener, and a
 * changed shortcut is kept in keyboard.sys unless its key is already used.
 */
public class KeyboardShortcutTest {

	@BeforeClass
	public static void homeFolder() throws Exception {
		// Set before any test touches KeyboardShortcutManager, so keyboard.sys is written to and
		// read from this empty folder.
		Api.ARENA_HOME_FOLDER = Files.createTempDirectory("keys").toString() + File.separator;
	}

	@Test
	public void spaceSwitchesTheViewAndOtherKeysDoNot() throws Exception {
		GLCanvas canvas = new GLCanvas() {
			@Override
			public boolean hasFocus() {
				return true;
			}
		};
		RenderSettings.registerComponent(canvas);
		// Class.forName only runs ViewTracker's static initializer, after the canvas is registered
		// and before startup is fired.
		Class.forName(ViewTracker.class.getName());
		InputSettingsTest.fireStartup();

		// The starting mode is read rather than assumed, so the test holds whichever view is the
		// default.
		boolean fpv = ViewTracker.isFPV();
		// C, Shift+Space and Ctrl+Space must all leave the mode unchanged; only Space with no
		// modifier toggles it.
		release(canvas, KeyEvent.VK_C, 0);
		release(canvas, KeyEvent.VK_SPACE, KeyEvent.SHIFT_DOWN_MASK);
		release(canvas, KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(fpv, ViewTracker.isFPV());
		release(canvas, KeyEvent.VK_SPACE, 0);
		assertEquals(!fpv, ViewTracker.isFPV());
	}

	@Test
	public void aChangeIsSavedAndAKeyInUseIsRefused() throws Exception {
		KeyboardShortcutManager manager = KeyboardShortcutManager.getInstance();
		// a keeps the instance syncShortcut returns, which is what the first combo is set to
		// below.
		Shortcut a = manager.syncShortcut(new Shortcut("test_a", "Test A", new ShortcutKeyCode(KeyEvent.VK_A), false, false, false));
		manager.syncShortcut(new Shortcut("test_b", "Test B", new ShortcutKeyCode(KeyEvent.VK_B), false, false, false));
		new JScrollPane(KeyboardShortcutManager.getPanel());
		// The combos come in added order: the first is used as the shortcut chooser and the second
		// as its key chooser.
		List<JComboBox<?>> combos = InputSettingsTest.find(KeyboardShortcutManager.getPanel(), JComboBox.class);

		combos.get(0).setSelectedItem(a);
		// Picking F5 for test_a must reach keyboard.sys at once, since saved reads the file with
		// no save call in between.
		combos.get(1).setSelectedItem(new ShortcutKeyCode(KeyEvent.VK_F5));
		assertEquals(KeyEvent.VK_F5, saved("test_a").keyCode.keyCode);

		// The closer starts before the clash, so a warning dialog that may block this thread is
		// closed and its title recorded.
		List<String> warnings = closeDialogs();
		// B already belongs to test_b, so the change is refused and the file still holds F5 for
		// test_a.
		combos.get(1).setSelectedItem(new ShortcutKeyCode(KeyEvent.VK_B));
		assertEquals(KeyEvent.VK_F5, saved("test_a").keyCode.keyCode);
		assertNotEquals(0, warnings.size());
	}

	/** A keyboard.sys cut short, as by a crash while saving, is let go when it fails to load. */
	@Test
	public void aCutShortFileIsNotKeptOpen() throws Exception {
		KeyboardShortcutManager.getInstance();
		File file = new File(Api.ARENA_HOME_FOLDER + "keyboard.sys");
		// getInstance above makes sure the singleton exists; the file is then cut to zero bytes.
		new FileOutputStream(file).close();
		Constructor<KeyboardShortcutManager> load = KeyboardShortcutManager.class.getDeclaredConstructor();
		load.setAccessible(true);
		// The private constructor is invoked directly so it loads the empty file; afterwards no
		// descriptor on it may remain, checked through /proc.
		load.newInstance();
		assertEquals(0, InputSettingsTest.openHandles(file));
	}

	private static void release(GLCanvas canvas, int key, int modifiers) {
		// A KEY_RELEASED event with an undefined char and the given modifier mask is handed
		// straight to each listener, bypassing the AWT event queue.
		KeyEvent event = new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : canvas.getKeyListeners()) {
			listener.keyReleased(event);
		}
	}

	@SuppressWarnings("unchecked")
	private static Shortcut saved(String nameID) throws Exception {
		// keyboard.sys holds one serialized List of Shortcut; the first entry with a matching
		// nameID is returned, or null if none matches.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(Api.ARENA_HOME_FOLDER + "keyboard.sys"))) {
			for (Shortcut shortcut : (List<Shortcut>) in.readObject()) {
				if (shortcut.nameID.equals(nameID)) {
					return shortcut;
				}
			}
		}
		return null;
	}

	/** Closes each warning shown from now on, as the user would, keeping its title. */
	private static List<String> closeDialogs() {
		List<String> titles = new ArrayList<>();
		// The loop never ends, so the thread is made a daemon and does not keep the JVM alive.
		// titles is filled from this thread while the test reads its size.
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						titles.add(((JDialog) w).getTitle());
						w.dispose();
					}
				}
				Api.sleep(100);
			}
		});
		closer.setDaemon(true);
		closer.start();
		return titles;
	}
}
