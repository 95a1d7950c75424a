package com.belteza.api.ui;

import com.belteza.api.Language;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.sun.jna.WString;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Zappcha sign-in panel: user and password are sent to the engine's sign-in service and its answer
 * is shown. A successful sign-in fires the "login" property change, which closes the dialog holding
 * the panel.
 */
public class ZappchaPanel extends JPanel {
	/**
	 * One panel for the program, made on first use.
	 */
	private static ZappchaPanel instance;

	private final JTextField user = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JButton signIn = new JButton(Language.getTranslatedText("Api", "sign_in"));
	private final JLabel answer = new JLabel(" ");
	/**
	 * The sign-in running off the event thread, or null.
	 */
	private SwingWorker<Integer, Void> login;

	/**
	 * Synchronized so two first calls cannot make two panels.
	 */
	public static synchronized ZappchaPanel GetInstance() {
		if (instance == null) instance = new ZappchaPanel();
		return instance;
	}

	private ZappchaPanel() {
		super(new GridLayout(0, 1, 4, 4));
		setBorder(new EmptyBorder(10, 10, 10, 10));
		add(new JLabel(Language.getTranslatedText("Api", "user")));
		add(user);
		add(new JLabel(Language.getTranslatedText("Api", "password")));
		add(password);
		add(signIn);
		add(answer);
		signIn.addActionListener(e -> login());
		// Enter in the password field signs in, as the button does.
		password.addActionListener(e -> login());
	}

	/**
	 * Sends the user and password to the sign-in service; 0 is a successful sign-in, anything else is
	 * the service's refusal code.
	 */
	private void login() {
		// The fields are read here on the event thread; the worker gets only these copies and
		// never touches the components.
		WString name = new WString(user.getText());
		WString pwd = new WString(new String(password.getPassword()));
		// The button stays disabled until done or abortLogin enables it again.
		signIn.setEnabled(false);
		answer.setText(Language.getTranslatedText("Api", "signing_in"));
		login = new SwingWorker<Integer, Void>() {
			protected Integer doInBackground() {
				return XStreamEngineBridge.INSTANCE.loginZappcha(name, pwd, 0);
			}

			protected void done() {
				// After abortLogin the panel is already reset, and get would throw on a cancelled
				// worker.
				if (isCancelled()) return;
				// done runs on the event thread, so the components are updated directly.
				login = null;
				signIn.setEnabled(true);
				int result;
				try {
					result = get();
				} catch (Exception e) {
					answer.setText(Language.getTranslatedText("Api", "sign_in_refused") + ": " + e.getMessage());
					return;
				}
				if (result != 0) {
					answer.setText(Language.getTranslatedText("Api", "sign_in_refused") + " (" + result + ")");
					return;
				}
				answer.setText(Language.getTranslatedText("Api", "signed_in"));
				// Fired only when the result is 0.
				firePropertyChange("login", false, true);
			}
		};
		login.execute();
	}

	/**
	 * Drops a sign-in in progress: its answer is ignored and the panel is ready again.
	 */
	public void abortLogin() {
		// cancel(true) also interrupts the worker thread; done then returns at once.
		if (login != null) login.cancel(true);
		// Cleared here because done returns before it clears the field after a cancel.
		login = null;
		signIn.setEnabled(true);
		answer.setText(" ");
	}
}
