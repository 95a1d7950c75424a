/*
 * Holds the application's single, shared coordinate reference system (an EPSG code or a custom
 * WKT) in static fields and converts positions between the globe's Cartesian XYZ frame and that
 * system. A startup listener restores the saved choice once. setEPSG, fromDBProject and the nested
 * tool's selector all end in setupTransformations. That method reconfigures the shared convertor,
 * persists the choice and notifies coordinate listeners. The nested SystemCoordinatesTool is the
 * toolbar entry that shows an EPSG selector and applies whatever the user picks.
 */
package com.belteza.api.coordinates;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.BasicTool;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;

import javax.swing.ImageIcon;

public class SystemCoordinates {
  private static final String EPSG_4326 = "4326";
  /**
   * Display label rather than a numeric code, and the default until a saved setting or a project
   * overrides it; isECEF recognises this label.
   */
  private static String epsg = "X/Y/Z Cartesian";
  /**
   * Empty means epsg is used as the code; non-empty means a custom definition is active and epsg
   * reads "Custom".
   */
  private static String wkt = "";
  private static final CoordinateConvertor convertor = new CoordinateConvertor();
  /**
   * The source is the initial epsg string object, so it does not follow later changes to epsg.
   */
  private static final PropertyChangeSupport cpcs = new PropertyChangeSupport(epsg);
  
  
  static {
    // Runs once, after the application has started, so that SystemSettings is readable; a saved
    // non-empty WKT wins over the saved EPSG and forces "Custom".
    Api.addStartupListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        String result = SystemSettings.getAttribute(CoordinateConvertor.class, "epsg");
        if (result != null && !result.isEmpty()) {
          epsg = result;
        }
        result = SystemSettings.getAttribute(CoordinateConvertor.class, "wkt");
        if (result != null && !result.isEmpty()) {
          epsg = "Custom";
          wkt = result;
        }
        setEPSG(epsg, wkt);
        // Removing itself ensures that a later startup event does not reapply the saved settings
        // over the user's current choice.
        Api.removeStartupListener(this);
      }
    });
  }
  
  public static void toDBProject(){
    convertor.toDBProject();
    // The EPSG label is written after the convertor has saved its own state, so both end up in the
    // current project.
    DBManager.getCurrentProject().setProperty("EPSG", epsg);
  }
  
  public static void fromDBProject(){
    convertor.fromDBProject();
    epsg = DBManager.getCurrentProject().getProperty("EPSG");
    LayoutHelper.setEPSG(epsg);
    // The EPSG comes from the project, but wkt keeps its current value.
    setupTransformations();
  }
  
  public static boolean isECEF() {
    return epsg.equals("X/Y/Z Cartesian") || epsg.equals("X/Z/Y Cartesian");
  }
  
  public static void addCoordinateListener(PropertyChangeListener pcl) {
    cpcs.addPropertyChangeListener(pcl);
  }
  
  public static void removeCoordinateListener(PropertyChangeListener pcl) {
    cpcs.removePropertyChangeListener(pcl);
  }
  
  private static void setupTransformations(){
    try {
      // A custom WKT takes precedence. Otherwise the epsg string is handed to the convertor as the
      // code.
      if (wkt.isEmpty()) {
        convertor.setupTransformations(epsg);
      } else {
        convertor.setupTransformations(wkt);
      }
      SystemSettings.setAttribute(CoordinateConvertor.class, "epsg", epsg);
      SystemSettings.setAttribute(CoordinateConvertor.class, "wkt", wkt);
      LayoutHelper.setEPSG(epsg);
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.logError(CoordinateConvertor.class, e.getStackTrace());
    }
    // Fires even when setup failed, and always with false to true, so listeners are notified on
    // every call.
    cpcs.firePropertyChange("coordinates", false, true);
    
  }
  
  public static void setEPSG(String code, String pwkt) {
    epsg = code;
    // Clearing wkt first makes a call with a null or empty pwkt select a plain EPSG code rather
    // than keep an earlier custom definition.
    wkt = "";
    if (pwkt != null && !pwkt.isEmpty()) {
      epsg = "Custom";
      wkt = pwkt;
    }
    setupTransformations();
  }
  
  public static String getEPSG(){
    return epsg;
  }
  
  /**
   * Copies the Vec4 components, so the input is left untouched, and transforms the triple in place
   * from XYZ into the selected system.
   */
  public static double[] convertValues(Vec4 wwPosition) {
    double[] vals = new double[]{wwPosition.x, wwPosition.y, wwPosition.z};
    convertor.transformValuesFromXYZ(vals);
    return vals;
  }
  
  /**
   * Inverse of convertValues: the triple is transformed into XYZ and wrapped in a new Vec4.
   */
  public static Vec4 convertValuesToWGS84(Vec4 currentPosition) {
    double[] vals = new double[]{currentPosition.x, currentPosition.y, currentPosition.z};
    convertor.transformValuesToXYZ(vals);
    return new Vec4(vals[0], vals[1], vals[2]);
  }
  

  public static class SystemCoordinatesTool extends BasicTool {
    private final EPSGSelector selector = new EPSGSelector();
    
    public SystemCoordinatesTool() {
      super(Language.getTranslatedText("Api", "coordinates"), new ImageIcon(SystemCoordinates.class.getClassLoader().getResource(("icons/coordinates.png"))), true, false);
      selector.addEPSGListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          // Every selection change goes through setEPSG, so a selection with a projection file
          // becomes "Custom" and one without uses the code.
          setEPSG(selector.getSelectedEPSGCode(), CoordinateConvertor.getWKT(selector.getSelectedProjFile()));
        }        
      });
    }
    
    @Override
    public void setActive(boolean newValue){
      System.out.println("Coordinates: " + newValue);
      // super is called first so that active already holds newValue when it is passed to
      // LayoutHelper.setEditor.
      super.setActive(newValue);
      // Preselects the current system in the selector each time the tool is toggled.
      selector.setFilter(epsg);
      LayoutHelper.setEditor(active, selector, this);
    }

    @Override
    public String getEnglishToolName() {
      return Language.getTranslatedText("Api", "coordinates", Locale.ENGLISH);
    }
  }
}
