package com.belteza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.belteza.api.coordinates.CoordinateConvertor;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.license.BeltezaLicenseChecker;

/**
 * The program's own start: the licence dialogs of the stand-ins are closed as a user would, then
 * the main window shows its menus, with the tools registered at start in the System menu, and the
 * coordinate system chosen in an earlier run is in use again.
 */
public class ApiStartTest {

	@Test(timeout = 120000)
	public void startOpensTheMainWindowWithItsMenusAndTools() throws Exception {
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
					}
				}
				Api.sleep(500);
			}
		});
		closer.setDaemon(true);
		closer.start();
		// Chosen in System > Coordinates before the last exit
		SystemSettings.setAttribute(CoordinateConvertor.class, "epsg", "32633");
		Thread start = new Thread(() -> {
			try {
				Api.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.setDaemon(true);
		start.start();
		while (!Api.isSystemLaunched()) {
			Api.sleep(200);
		}
		Api.sleep(1000);
		assertTrue(!BeltezaLicenseChecker.hasLicense());
		assertEquals("32633", SystemCoordinates.getEPSG());
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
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
		assertEquals("[File, Data, Overlays, VFX, System, Window, Help]", menus.toString());
		List<String> tools = new ArrayList<String>();
		for (int i = 0; i < system.getItemCount(); i++) {
			tools.add(system.getItem(i).getText());
		}
		assertTrue(tools.toString(), tools.contains("System settings") && tools.contains("Keyboard shortcuts"));
	}
}
