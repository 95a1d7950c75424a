/*
 * Swing panel for picking a moment, with four stacked rows: a zone combo box, a date picker, an
 * HH:mm:ss spinner and a close button that stays hidden until addCloseButton is called. All three
 * inputs write into one shared calendar, and each change fires a "Calendar" event to time
 * listeners. setTime only records the wanted millis; a Swing timer running every 100 ms moves that
 * value into the calendar and the widgets on the event thread.
 */
package com.belteza.api.time;

import com.belteza.api.Language;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sourceforge.jdatepicker.JDateComponentFactory;
import net.sourceforge.jdatepicker.impl.JDatePickerImpl;

public class TimePanel extends JPanel {

	private JDatePickerImpl datePicker;
	/**
	 * The edited state; getCalendar hands out this same object, and listeners receive it as the
	 * new value.
	 */
	private Calendar calendar = GregorianCalendar.getInstance(TimeZone.getDefault());
	private PropertyChangeSupport pcs = new PropertyChangeSupport(calendar);
	
	private final Date date = new Date();
	private final SpinnerDateModel sm = new SpinnerDateModel(date, null, null, Calendar.HOUR_OF_DAY);
	private final JSpinner spinner = new JSpinner(sm);
	private final JSpinner.DateEditor de = new JSpinner.DateEditor(spinner, "HH:mm:ss");
	private final JComboBox<String> timeZones = new JComboBox<>();
	private final JButton closeButton = new JButton(Language.getTranslatedText("Api","close"));
	private ActionListener al;
	/**
	 * newmillis is the last value given to setTime and currentmillis the last one applied; both
	 * start at 0, so setTime(0) before any other call is never applied.
	 */
	private long newmillis = 0;
	private long currentmillis = 0;
	
	public TimePanel(String timeZone) {
		
		String [] timeIDs = TimeZone.getAvailableIDs();
		int index =0;
		for (String string : timeIDs) {
			timeZones.addItem(string);
			if (string.equals(timeZone))
				index = timeZones.getItemCount()-1;
		}
		// If the zone is not among the available ids, index stays 0 and the first id is selected;
		// this happens before the listener is added, so no event fires here.
		timeZones.setSelectedIndex(index);

		timeZones.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Moves the calendar to the new zone, then copies the hour, minute and second of
				// the spinner's instant, as seen in that zone, into the calendar's fields; the
				// date fields are kept.
				calendar.setTimeZone(TimeZone.getTimeZone((String)timeZones.getSelectedItem()));
				Calendar timeCal = Calendar.getInstance();
				timeCal.setTimeZone(calendar.getTimeZone());
				timeCal.setTime(((JSpinner.DateEditor)spinner.getEditor()).getModel().getDate());
				
				calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
				pcs.firePropertyChange("Calendar", null, calendar);
			}
		});

		setLayout(new GridLayout(4,1));
		datePicker = (JDatePickerImpl) JDateComponentFactory.createJDatePicker();
		add(timeZones);
		add (datePicker);
		datePicker.getJDateInstantPanel().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int day = datePicker.getModel().getDay();
				int month = datePicker.getModel().getMonth();
				int year = datePicker.getModel().getYear();
				// Keeps the time of day; the month goes in just as the picker gives it, the same
				// zero-based form the timer writes back.
				calendar.set(year, month, day);
				pcs.firePropertyChange("Calendar", null, calendar);
			}
		});

		spinner.setEditor(de);
		add (spinner);
		spinner.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Like the zone handler, this reads the spinner in the chosen zone, the zone of
				// the calendar's fields.
				Calendar timeCal = Calendar.getInstance();
				timeCal.setTimeZone(calendar.getTimeZone());
				timeCal.setTime(((JSpinner.DateEditor)spinner.getEditor()).getModel().getDate());
				
				calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
				pcs.firePropertyChange("Calendar", null, calendar);
			}
		});
		
		add (closeButton);
		// Hidden until addCloseButton is called.
		closeButton.setVisible(false);
		
		// applies times passed to setTime on the event thread
		Timer timer = new Timer( 100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Runs on the event thread; a setTime value equal to the last applied one does
				// nothing.
				if (newmillis!=currentmillis) {
					currentmillis = newmillis;
					calendar.setTimeInMillis(currentmillis);
					datePicker.getModel().setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePicker.getJFormattedTextField().setValue(calendar);
					((JSpinner.DateEditor)spinner.getEditor()).getModel().setValue(new Date(currentmillis));
					pcs.firePropertyChange("Calendar", null, calendar);
				}
			}
		}
		);
		timer.start();
	}
	
	public void addCloseButton (ActionListener al) {
		closeButton.setVisible(true);
		if (this.al!=null)
			closeButton.removeActionListener(this.al);
		// Keeps the last listener in al so the next call can detach it.
		this.al=al;
		closeButton.addActionListener(al);
	}
	
	public void setTimeZone (String zoneID) {
		// Selecting the zone runs the combo box's action listener, which moves the calendar to
		// that zone; an id that is not in the list is not selected.
		timeZones.setSelectedItem(zoneID);
	}

	public String getTimeZone () {
		return (String) timeZones.getSelectedItem();
	}
	
	public void addTimeChangeListener (PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * The live calendar, also passed in every event, so callers see later edits.
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	public void setTime(long millis) {
		// Only records the value; the panel's timer applies it within about 100 ms.
		newmillis = millis;
	}
	
	

}
