package com.belteza.api.ui.helpers;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Logs errors with their stack and shows everything logged in the Output text pane.
 */
public class LogHelper {

	/**
	 * Made once; it is changed only on the event thread.
	 */
	private static final JTextArea textArea = new JTextArea();
	private static JScrollPane textPane;

	/**
	 * Logs an error of the given class with its stack trace, to the console and the Output pane.
	 */
	public static void logError(Class<?> clazz, StackTraceElement[] stack) {
		StringBuilder text = new StringBuilder("Error in " + clazz.getName() + "\n");
		for (StackTraceElement element : stack) {
			text.append("\tat ").append(element).append('\n');
		}
		Logger.getLogger(clazz.getName()).log(Level.SEVERE, text.toString());
		// logError may be called from any thread, so the append is handed to the event thread, as
		// Swing requires.
		SwingUtilities.invokeLater(() -> textArea.append(text.toString()));
	}

	/**
	 * The component docked as Output.
	 */
	public static synchronized JScrollPane getTextPane() {
		// Synchronized so the pane is made only once.
		if (textPane == null) {
			textArea.setEditable(false);
			textPane = new JScrollPane(textArea);
		}
		return textPane;
	}
}
