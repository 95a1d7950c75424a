package com.belteza.api.time;

import com.belteza.api.Api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SystemClock {
	/**
	 * Shared across the application; getGregorianCalendar returns this same mutable instance.
	 */
	private final static Calendar calendar = GregorianCalendar.getInstance(TimeZone.getDefault());
	private final static PropertyChangeSupport pcs = new PropertyChangeSupport(calendar);
	private static volatile boolean current = true;

	static {
		// Ticks once a second while the application runs and fires even when frozen, with null as
		// old value so every tick notifies.
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (Api.applicationRunning) {
					Api.sleep(1000);
					// When false the calendar keeps whatever setTime last set and does not
					// advance.
					if (current)
						synchronized (calendar) {
							calendar.setTimeInMillis(System.currentTimeMillis());
						}
					pcs.firePropertyChange("Calendar", null, calendar);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Set the current timezone
	 * 
	 * @param zone time zone
	 */
	public static void setTimeZone (String zone) {
		if (calendar.getTimeZone().getID().compareTo(zone)!=0) {
			synchronized (calendar) {
				calendar.setTimeZone(TimeZone.getTimeZone(zone));
			}
			pcs.firePropertyChange("Calendar", null, calendar);
		}
	}
	
	/**
	 * Return the Gregorian Calendar
	 * 
	 * @return return the gregorian calendar
	 */
	public static Calendar getGregorianCalendar () {
		return calendar;
	}
	
	/**
	 * The time is determined by the system clock
	 * 
	 * @param useCurrent true to follow the system clock
	 */
	public static void useCurrentTime(boolean useCurrent) {
		SystemClock.current = useCurrent;
	}

	/**
	 * Return true if the current system time is used.
	 * 
	 * @return true if system clock is used
	 */
	public static boolean isUseCurrentTime() {
		return current;
	}
	
	/**
	 * Set the time
	 * @param millis the time in milliseconds
	 */
	public static void setTime (long millis) {
		// Changes of 200 ms or less are ignored to avoid redundant notifications.
		if (Math.abs(SystemClock.calendar.getTimeInMillis()-millis)>200) {
			synchronized (calendar) {
				SystemClock.calendar.setTimeInMillis(millis);
			}
			pcs.firePropertyChange("Calendar", null, calendar);
		}
	}

	/**
	 * add a time change listener.
	 * 
	 * @param listener the listener
	 */
	public static void addTimeChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * remove a time change listener
	 * 
	 * @param listener the listener
	 */
	public static void removeTimeChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}
