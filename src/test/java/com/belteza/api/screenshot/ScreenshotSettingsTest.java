package com.belteza.api.screenshot;

import static org.junit.Assert.assertEquals;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.input.InputSettingsTest;
import com.belteza.api.rendering.local.LocalViewerTest;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.Window;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The screenshot settings, opened from the System settings list, keep what the user sets in
 * the settings file.
 */
public class ScreenshotSettingsTest {

	@Test(timeout = 60000)
	public void allPointsTickedOrClearedAloneIsKept() throws Exception {
		// The program's window with its viewer, as the viewer's test sets it up
		LocalViewerTest.start();
		JFrame frame = (JFrame) LayoutHelper.getMainFrame();
		// Initialised before the settings tool is made active, which fills the list.
		Class.forName(ScreenshotSettings.class.getName());
		new SystemSettings().setActive(true);
		SwingUtilities.invokeAndWait(() -> {
			JList<?> list = list(frame);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (list.getModel().getElementAt(i).toString().startsWith("Screenshot")) {
					list.setSelectedIndex(i);
				}
			}
		});
		// The Edit button below the list
		SwingUtilities.invokeLater(() -> InputSettingsTest.<JButton>find(list(frame).getParent(), JButton.class).get(0).doClick());
		JDialog dialog = null;
		// Polled every 100 ms; the test timeout bounds the wait.
		while (dialog == null) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
			Api.sleep(100);
		}
		JCheckBox box = InputSettingsTest.<JCheckBox>find(dialog, JCheckBox.class).get(0);
		// The first click flips the box and the second flips it back. The file must match the box
		// after each click.
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(box::doClick);
			Properties file = new Properties();
			try (FileInputStream in = new FileInputStream(Api.ARENA_HOME_FOLDER + "arena4d.properties")) {
				file.load(in);
			}
			assertEquals("" + box.isSelected(), file.getProperty(ScreenshotSettings.class.getName() + ".screenshotForce"));
		}
		dialog.dispose();
	}

	/** The tool palette's list, filled once the settings tool is active. */
	private static JList<?> list(JFrame frame) {
		return InputSettingsTest.<JList<?>>find(frame, JList.class).get(0);
	}
}
