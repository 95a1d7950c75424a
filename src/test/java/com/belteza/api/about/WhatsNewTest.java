package com.belteza.api.about;

import static org.junit.Assert.assertEquals;

import com.belteza.api.Api;
import com.belteza.api.input.InputSettingsTest;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The What's New dialog, left unlicensed through Continue once its countdown ends, shows
 * again with one panel when it is made a second time.
 */
public class WhatsNewTest {

	@Test(timeout = 60000)
	public void showsAgainAfterContinue() throws Exception {
		// Run twice, so the second dialog must show as the first did.
		for (int shown = 0; shown < 2; shown++) {
			int[] panels = new int[1];
			Thread user = new Thread(() -> {
				JDialog dialog = null;
				while (dialog == null) {
					Api.sleep(200);
					for (Window w : Window.getWindows()) {
						// Waits until a dialog shows and keeps the last one found.
						dialog = w instanceof JDialog && w.isShowing() ? (JDialog) w : dialog;
					}
				}
				panels[0] = dialog.getContentPane().getComponentCount();
				// Purchase, then Continue
				JButton next = InputSettingsTest.<JButton>find(dialog, JButton.class).get(1);
				// Continue stays disabled until the countdown ends; the test timeout bounds the
				// wait.
				while (!next.isEnabled()) {
					Api.sleep(200);
				}
				// Clicked on the event thread.
				SwingUtilities.invokeLater(next::doClick);
			});
			user.setDaemon(true);
			user.start();
			// The user thread is started first so it can find the dialog this call opens.
			SwingUtilities.invokeAndWait(() -> new WhatsNew(null));
			user.join();
			// One panel each time, not one added per showing.
			assertEquals(1, panels[0]);
		}
	}
}
