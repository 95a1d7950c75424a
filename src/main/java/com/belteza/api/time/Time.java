/*
 * Wraps one Calendar and formats it as "dd MMM yyyy HH:mm:ss z" in the calendar's own zone.
 */
package com.belteza.api.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Time {
	private final Calendar calendar = GregorianCalendar.getInstance();
	private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
	
	public Time () {
		// Starts at -1 ms, so getTime returns -1 until setTime is called.
		calendar.setTimeInMillis(-1);
	}
	
	public long getTime () {
		return calendar.getTimeInMillis();
	}
	
	public void setTime (long time) {
		calendar.setTimeInMillis(time);
	}

	public String getTimeZone () {
		return calendar.getTimeZone().getID();
	}
	
	public void setTimeZone (String id) {
		// An unknown id gives GMT, as TimeZone.getTimeZone does.
		calendar.setTimeZone(TimeZone.getTimeZone(id));
	}

	public String toString () {
		dateFormat.setTimeZone(calendar.getTimeZone());
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Returns the live calendar; changes made through it change this Time.
	 */
	public Calendar getCalendar() {
		return calendar;
	}
	
	
}
