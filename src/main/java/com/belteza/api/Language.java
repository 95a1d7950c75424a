package com.belteza.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated texts of the user interface. Each group is a resource bundle: lang/GROUP.properties
 * holds every key in English, lang/GROUP_LANGUAGE.properties another language, and a key missing
 * there falls back to English.
 */
public class Language {

	private static final Locale[] CANDIDATES = new Locale[] { Locale.ENGLISH, Locale.GERMAN, Locale.FRENCH,
			Locale.ITALIAN, new Locale("es"), Locale.JAPANESE, Locale.KOREAN, Locale.SIMPLIFIED_CHINESE,
			Locale.TRADITIONAL_CHINESE };
	/**
	 * With no fallback, the JVM's default locale is never used; a missing language file falls back
	 * to the base (English) file.
	 */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
	private static Locale[] supported;
	private static Locale language;

	public static String getTranslatedText(String group, String key) {
		return getTranslatedText(group, key, getLanguage());
	}

	public static String getTranslatedText(String group, String key, Locale locale) {
		try {
			return ResourceBundle.getBundle("lang/" + group, locale, CONTROL).getString(key);
		} catch (MissingResourceException e) {
			// The key itself is shown when the group or the key is missing.
			return key;
		}
	}

	/**
	 * The languages whose text file ships with the program.
	 */
	public static synchronized Locale[] getSupportedLanguages() {
		if (supported == null) {
			List<Locale> list = new ArrayList<Locale>();
			for (Locale locale : CANDIDATES) {
				// English is the base file, so it is always listed. Other languages count when an
				// Api file exists for them, named by Locale.toString, for example "de" or "zh_CN".
				if (locale == Locale.ENGLISH || Language.class.getClassLoader().getResource("lang/Api_" + locale + ".properties") != null) {
					list.add(locale);
				}
			}
			supported = list.toArray(new Locale[0]);
		}
		return supported;
	}

	/**
	 * The language in use: the one saved in the settings, else English, which is then saved.
	 */
	public static Locale getLanguage() {
		if (language == null) {
			String saved = SystemSettings.getAttribute(Api.class, "Language");
			language = Locale.ENGLISH;
			for (Locale locale : getSupportedLanguages()) {
				// Compared with toString, for example "zh_TW". An unknown saved value gives
				// English but is left as it is in the settings.
				if (locale.toString().equals(saved)) {
					language = locale;
				}
			}
			if (saved == null) {
				SystemSettings.setAttribute(Api.class, "Language", language.toString());
			}
		}
		return language;
	}

	/**
	 * Switches the language and saves the choice; texts already shown change on the next start.
	 */
	public static synchronized void setLanguage(Locale locale) {
		// Texts fetched after this call use the new language.
		language = locale;
		SystemSettings.setAttribute(Api.class, "Language", locale.toString());
	}
}
