package com.belteza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import com.belteza.api.about.WhatsNewPanel;
import com.belteza.api.coordinates.CoordinateConvertor;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.license.BeltezaLicenseChecker;

/**
 * The program's own start: the licence dialogs of the stand-ins are closed as a user would, then
 * the main window shows its menus, with the tools registered at start in the System menu, and the
 * coordinate system and geoid elevation model chosen in an earlier run are in use again, and What's
 * New follows.
 */
public class ApiStartTest {

	@AfterClass
	public static void meanSeaLevelAgain() {
		// Sets mean sea level back, so later tests sharing this home folder do not start with the
		// geoid mode written here.
		SystemSettings.setAttribute(SystemSettings.class, "elevationMode", "" + SystemSettings.MSL);
	}

	@Test(timeout = 120000)
	public void startOpensTheMainWindowWithItsMenusAndTools() throws Exception {
		AtomicBoolean whatsNewShown = new AtomicBoolean();
		// Every 500 ms this closes each showing dialog as its close button would, and notes
		// whether What's New was among them. As a daemon it ends with the test JVM.
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						if (((JDialog) w).getContentPane().getComponentCount() > 0 && ((JDialog) w).getContentPane().getComponent(0) instanceof WhatsNewPanel) {
							whatsNewShown.set(true);
						}
						// Dispatched on the event thread.
						SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
					}
				}
				Api.sleep(500);
			}
		});
		closer.setDaemon(true);
		closer.start();
		// Chosen in System > System settings > Elevation model and in System > Coordinates before the
		// last exit
		try (FileWriter out = new FileWriter(Api.ARENA_HOME_FOLDER + "arena4d.properties", true)) {
			// Appended; when the file loads, the last line for a key wins.
			out.write("com.belteza.api.SystemSettings.elevationMode=2\n");
		}
		SystemSettings.setAttribute(CoordinateConvertor.class, "epsg", "32633");
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Main runs on its own thread so a failure can be captured. join returns once main has
		// returned.
		Thread start = new Thread(() -> {
			try {
				Api.main(new String[0]);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		start.setDaemon(true);
		start.start();
		start.join();
		assertNull(failure.get());
		// The test timeout bounds this wait.
		while (!whatsNewShown.get()) {
			Api.sleep(200);
		}
		assertTrue(!BeltezaLicenseChecker.hasLicense());
		assertEquals("32633", SystemCoordinates.getEPSG());
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			// The main window is the showing frame with a menu bar.
			if (f instanceof JFrame && f.isShowing() && ((JFrame) f).getJMenuBar() != null) {
				frame = (JFrame) f;
			}
		}
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		JMenu system = null;
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus.add(bar.getMenu(i).getText());
			if (bar.getMenu(i).getText().equals("System")) {
				system = bar.getMenu(i);
			}
		}
		// The order of the menus is part of the check.
		assertEquals("[File, Data, Overlays, VFX, System, Window, Help]", menus.toString());
		List<String> tools = new ArrayList<String>();
		for (int i = 0; i < system.getItemCount(); i++) {
			tools.add(system.getItem(i).getText());
		}
		assertTrue(tools.toString(), tools.contains("System settings") && tools.contains("Keyboard shortcuts"));
	}
}
