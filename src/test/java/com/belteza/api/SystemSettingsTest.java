/*
 * Tests of the settings store and of the program's texts, all sharing the one settings file in the
 * program's home folder. Before any test runs, the class setup appends an elevation-mode line to
 * that file. After the class, elevationMode is set back to the MSL constant through setAttribute,
 * so later test classes start from mean sea level. settingsFile reads the file from disk each
 * time, so every assertion sees what was actually written.
 */
package com.belteza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belteza.api.coordinates.SystemCoordinates;

import gov.nasa.worldwind.geom.Position;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings store (values kept per class in the settings file) and the texts of the program.
 */
public class SystemSettingsTest {

	/** EGM96 chosen as elevation model in an earlier run, with no EGM96.dat in the working folder. */
	@BeforeClass
	public static void geoidChosenInAnEarlierRun() throws Exception {
		// Opened in append mode, so existing lines stay. Properties.load keeps the last value of a
		// repeated key, so this line wins over any earlier elevationMode entry.
		try (FileWriter out = new FileWriter(Api.ARENA_HOME_FOLDER + "arena4d.properties", true)) {
			out.write("com.belteza.api.SystemSettings.elevationMode=2\n");
		}
	}

	@AfterClass
	public static void meanSeaLevelAgain() {
		// Written through the store rather than the file; the int MSL becomes a string by
		// concatenation with "".
		SystemSettings.setAttribute(SystemSettings.class, "elevationMode", "" + SystemSettings.MSL);
	}

	/**
	 * A new Properties is loaded on each call, so no earlier read is reused.
	 */
	private static Properties settingsFile() throws Exception {
		Properties file = new Properties();
		try (FileInputStream in = new FileInputStream(Api.ARENA_HOME_FOLDER + "arena4d.properties")) {
			file.load(in);
		}
		return file;
	}

	@Test
	public void valuesAreKeptPerClassInTheSettingsFile() throws Exception {
		// The key in the file is the class's full name, a dot, and the attribute name, as the next
		// line checks.
		SystemSettings.setAttribute(Language.class, "Test", "42");
		assertEquals("42", settingsFile().getProperty("com.belteza.api.Language.Test"));
		assertEquals("42", SystemSettings.getAttribute(Language.class, "Test"));
		// The same attribute name under another class is a different key, so nothing is found.
		assertNull(SystemSettings.getAttribute(Api.class, "Test"));
	}

	@Test
	public void typedGeoidHeightsAreTakenFromTheEgm96Model() {
		SystemCoordinates.setEPSG("32633", null);
		// Expected 100 minus 45.54 at 45°N 15°E, within 0.01.
		assertEquals(100 - 45.54, SystemSettings.getElevationAsMSL(Position.fromDegrees(45, 15), 100), 0.01);
	}

	@Test
	public void textsComeFromTheLanguageInUseWhichIsSaved() throws Exception {
		assertEquals("Tool palette", Language.getTranslatedText("Api", "tool_palette"));
		// An unknown key comes back as the key itself.
		assertEquals("no_such_key", Language.getTranslatedText("Api", "no_such_key"));
		assertEquals(Locale.ENGLISH, Language.getLanguage());
		// The language in use is saved under Api's class name.
		assertEquals("en", settingsFile().getProperty("com.belteza.api.Api.Language"));
	}
}
