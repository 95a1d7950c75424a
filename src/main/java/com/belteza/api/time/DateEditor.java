/*
 * Property editor that shows a Time as read-only text with a small button. The button opens an
 * undecorated frame holding a TimePanel, where zone, date and time are picked. The panel's
 * calendar is the edited state: setValue loads a Time into it, the panel's close button reports it
 * as a property change, and getValue builds a new Time from it.
 */
package com.belteza.api.time;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;
import com.l2fprod.common.swing.ComponentFactory;
import com.l2fprod.common.swing.LookAndFeelTweaks;
import com.l2fprod.common.swing.PercentLayout;
import com.belteza.api.Language;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DateEditor extends AbstractPropertyEditor {
	private JButton button;
	private JTextField textfield;
	private TimePanel timePanel;

	public DateEditor() {
		// Starts the panel in the JVM's default zone.
		this (TimeZone.getDefault().getID());
	}
	
	public DateEditor(String timeZone) {
		timePanel = new TimePanel(timeZone);
		
		editor = new JPanel(new PercentLayout(0, 0)) {
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				button.setEnabled(enabled);
				textfield.setEnabled(enabled);
				// Enabling the editor never makes the text field editable; values only come in
				// through the panel.
				textfield.setEditable(false);
			}
		};

		((JPanel) editor).add("*", textfield = new JTextField());
		((JPanel) editor).add(button = ComponentFactory.Helper.getFactory().createMiniButton());
		textfield.setBorder(LookAndFeelTweaks.EMPTY_BORDER);
		
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTime();
			}
		});
	}

	protected void setTime() {
		timePanel.setFocusable(true);
		final JFrame frame = new JFrame (Language.getTranslatedText("Api", "time"));
		frame.setResizable(false);
		frame.setSize(400, 400);
		frame.setUndecorated(true);
		// The same panel is reused by each frame this method opens.
		frame.getContentPane().add(timePanel);
		frame.pack();
		frame.setLocationRelativeTo(editor);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);
		
		// Replaces the previous close listener, so only the newest frame is disposed on close.
		timePanel.addCloseButton(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reports the panel's calendar as the new value, with null as the old one.
				firePropertyChange(null, timePanel.getCalendar());
				frame.dispose();
			}
		});
	}

	public Object getValue() {
		Time time = new Time();
		// Builds a fresh Time on each call, so callers do not share the panel's calendar.
		time.setTime(timePanel.getCalendar().getTimeInMillis());
		time.setTimeZone(timePanel.getTimeZone());
		return time;
	}

	public void setValue(Object value) {
		// A null value is ignored; any other type than Time throws ClassCastException.
		if (value != null) {
			// The panel applies this time on its own timer up to 100 ms later, so getValue called
			// right after setValue may still read the old time.
			timePanel.setTime(((Time) value).getTime());
			timePanel.setTimeZone(((Time) value).getTimeZone());
			textfield.setText(((Time) value).toString());
			textfield.setEditable(false);
		}
	}
}
