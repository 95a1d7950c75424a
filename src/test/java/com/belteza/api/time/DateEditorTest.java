package com.belteza.api.time;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.belteza.api.Api;

/**
 * The start/end time editor of the property sheet keeps the time it is given in a zone other
 * than the computer's.
 */
public class DateEditorTest {

	@Test(timeout = 30000)
	public void timeInAnotherZoneIsKept() throws Exception {
		// UTC becomes the computer's zone, so the Tokyo time is in a zone other than it.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateEditor[] editor = new DateEditor[1];
		// Swing components are made on the event thread.
		SwingUtilities.invokeAndWait(() -> editor[0] = new DateEditor());
		Time time = new Time();
		time.setTime(1000000000000L);
		time.setTimeZone("Asia/Tokyo");
		SwingUtilities.invokeAndWait(() -> editor[0].setValue(time));
		// the panel takes the time on its next tick
		Api.sleep(500);
		assertEquals(time.toString(), editor[0].getValue().toString());
	}
}
