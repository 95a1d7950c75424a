package com.belteza.api.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belteza.api.Language;
import com.belteza.api.ui.ZappchaPanel;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.Test;

public class BeltezaLicenseCheckerTest {

	/**
	 * With the native stand-ins the check refuses. A user (a timer on the event thread, which
	 * runs while the modal dialogs wait) signs in with nothing, sees it refused, closes the dialog,
	 * then closes the licence library's error dialog.
	 */
	@Test(timeout = 60000)
	public void standInsRefuseTheLicence() {
		ZappchaPanel panel = ZappchaPanel.GetInstance();
		// Components are taken by position: 4 is the sign-in button and 5 is the answer label.
		JLabel answer = (JLabel) panel.getComponent(5);
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Runs every 300 ms on the event thread, which keeps dispatching while a modal dialog
		// waits.
		Timer user = new Timer(300, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				boolean login = ((JDialog) w).getTitle().equals("Belteza Login");
				// Sign-in is clicked only while the answer is blank.
				if (login && answer.getText().isBlank()) ((JButton) panel.getComponent(4)).doClick();
				if (login && !answer.getText().startsWith(Language.getTranslatedText("Api", "sign_in_refused"))) continue;
				seen.add(login ? answer.getText() : ((JDialog) w).getTitle());
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
		user.start();
		BeltezaLicenseChecker.ProcessLicense(getClass().getClassLoader());
		user.stop();
		// First the refused answer with its " (1)" suffix, then the title of the other dialog.
		assertEquals(Arrays.asList(Language.getTranslatedText("Api", "sign_in_refused") + " (1)",
				Language.getTranslatedText("Api", "license_expired")), seen);
		assertFalse(BeltezaLicenseChecker.hasLicense());
	}
}
