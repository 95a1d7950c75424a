/*
 * Resource bundle of property labels for data objects: keys map to text that is mostly translated
 * through Language. The coordinate labels are fixed as X, Y and Z, and "epsg" and "easing" stay
 * untranslated.
 */
package com.belteza.api.data;

import com.belteza.api.Language;

import java.util.ListResourceBundle;

public class DataObjectRB extends ListResourceBundle {

  /**
   * The table is built once, when the class initialises, so it holds the texts of the language in
   * effect at that moment.
   */
  private static final Object[][] contents =  {
      {"name", Language.getTranslatedText("Api", "name")},
      {"minAltitude", Language.getTranslatedText("Api", "minAltitude")},
      {"maxAltitude", Language.getTranslatedText("Api", "maxAltitude")},
      {"lockEditing", Language.getTranslatedText("Api", "lockEditing")},
      {"correctForEarth", Language.getTranslatedText("Api", "correctForEarth")},
      {"longitudeGUI", "X"},
      {"latitudeGUI", "Y"},
      {"altitudeGUI", "Z"},
      {"matrix", Language.getTranslatedText("Api", "matrix")},
      {"reset", Language.getTranslatedText("Api", "reset")},
      {"epsg", "EPSG"},
      {"startTimeEnabled", Language.getTranslatedText("Api", "startTimeEnabled")},
      {"startTime", Language.getTranslatedText("Api", "startTime")},
      {"endTimeEnabled", Language.getTranslatedText("Api", "endTimeEnabled")},
      {"endTime", Language.getTranslatedText("Api", "endTime")},
      {"clipSafe", Language.getTranslatedText("Api", "clipbox") + " " + Language.getTranslatedText("Api", "off")},
      {"easing", "Easing"}
      
  };

  @Override
  protected Object[][] getContents() {
    return contents;
  }




}
