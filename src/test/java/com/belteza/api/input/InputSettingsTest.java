/*
 * Checks that the four input settings panels save what the user sets and load it back when built
 * again, by driving Swing components found through a recursive search. The first set of panels is
 * built and startup is fired. Then every checkbox is clicked and each panel's sliders are set to
 * 1, 2, 3 and so on. Handlers are registered next, and a second set of panels plus a second
 * startup must hand the saved values to them. The static helpers fireStartup, openHandles and find
 * are also used by other tests.
 */
package com.belteza.api.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.input.joypad.JoyPadPropertiesPanel;
import com.belteza.api.input.mouse.BeltezaFPVMouseInterface;
import com.belteza.api.input.mouse.BeltezaMouseInterface;
import com.belteza.api.input.mouse.FPVMousePropertiesPanel;
import com.belteza.api.input.mouse.MousePropertiesPanel;
import com.belteza.api.input.spacemouse.NavPropertiesPanel;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.Test;

/**
 * The input settings panels: what the user sets is written to mouse.properties,
 * navigator.properties and joy.properties, and after a restart read back and given to the viewer.
 */
public class InputSettingsTest {

	@Test
	public void settingsAreKeptInTheirFilesAcrossARestart() throws Exception {
		// A fresh temporary home keeps files from earlier runs from deciding what the panels load.
		// The trailing separator is needed because file names are appended straight onto it.
		Api.ARENA_HOME_FOLDER = Files.createTempDirectory("input").toString() + File.separator;
		Container[] panels = { new MousePropertiesPanel(), new FPVMousePropertiesPanel(), new NavPropertiesPanel(), new JoyPadPropertiesPanel() };
		// Fired only after all four panels are built.
		fireStartup();
		for (Container panel : panels) {
			for (JCheckBox box : find(panel, JCheckBox.class)) {
				// Each box is clicked exactly once, so it ends opposite to the state it had; the
				// three invert settings are expected to come back as true.
				box.doClick();
			}
			// The counter restarts for each panel, so the navigator sliders end as 1, 2 and the
			// joypad sliders as 1, 2, 3, 4, in the order find returns them.
			int value = 1;
			for (JSlider slider : find(panel, JSlider.class)) {
				slider.setValue(value++);
			}
		}
		// No descriptor for joy.properties may remain open after the writes.
		assertEquals(0, openHandles(new File(Api.ARENA_HOME_FOLDER + "joy.properties")));

		// Slots 0 and 1 receive invertY and invertWheel from the mouse handler, and slot 2
		// receives invertFPVY from the FPV handler.
		boolean[] viewer = new boolean[3];
		MousePropertiesPanel.addMouseHandler(new BeltezaMouseInterface() {
			public void invertY(boolean value) {
				viewer[0] = value;
			}

			public void invertWheel(boolean value) {
				viewer[1] = value;
			}
		});
		FPVMousePropertiesPanel.addMouseHandler(new BeltezaFPVMouseInterface() {
			public void invertFPVY(boolean value) {
				viewer[2] = value;
			}
		});
		// New panel instances stand in for a restart, so the values they show must come from the
		// files, not from the clicked components.
		panels = new Container[] { new MousePropertiesPanel(), new FPVMousePropertiesPanel(), new NavPropertiesPanel(), new JoyPadPropertiesPanel() };
		fireStartup();
		assertEquals("[true, true, true]", Arrays.toString(viewer));
		assertEquals("[1, 2]", values(panels[2]).toString());
		assertTrue(find(panels[3], JCheckBox.class).get(0).isSelected());
		assertEquals("[1, 2, 3, 4]", values(panels[3]).toString());
	}

	/**
	 * Slider values of one panel in the order find returns them, for comparison with the 1, 2, ...
	 * set above.
	 */
	private static List<Integer> values(Container panel) {
		List<Integer> values = new ArrayList<>();
		for (JSlider slider : find(panel, JSlider.class)) {
			values.add(slider.getValue());
		}
		return values;
	}

	/** Tells the startup listeners that the program has started, as the start does. */
	public static void fireStartup() throws Exception {
		// Api keeps its startup listeners in a private static PropertyChangeSupport; get(null)
		// works because the field is static. Old value false and new value true differ, so the
		// event is actually delivered, which equal values would suppress.
		Field startup = Api.class.getDeclaredField("startup");
		startup.setAccessible(true);
		((PropertyChangeSupport) startup.get(null)).firePropertyChange("launched", false, true);
	}

	/** How many of the program's open files are that file, as Linux lists them. */
	public static int openHandles(File file) throws Exception {
		int open = 0;
		// Each entry of /proc/self/fd is a link to an open file, and getCanonicalFile resolves it
		// so it can be compared with the canonical target. Outside Linux the directory is absent
		// and listFiles returns null.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				open++;
			}
		}
		return open;
	}

	/** The components of that type in the panel, in the order they were added. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Container panel, Class<? super T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : panel.getComponents()) {
			// A matching component is taken whole and not searched inside; only non-matching
			// containers are descended into, depth first, which keeps the order of addition.
			if (type.isInstance(c)) {
				found.add((T) c);
			} else if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
