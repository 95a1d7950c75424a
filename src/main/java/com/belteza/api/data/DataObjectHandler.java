/*
 * Base class for the handlers that load files into data objects and keep each loaded object paired
 * with its OSGi service registration. createObject first tells every registered handler to cancel
 * adding an object. It then takes the files it was given, or asks the user for them on the Swing
 * thread, and passes them with a position to the subclass's loadData. unload closes an object,
 * cascades through its symbolic links and unregisters its service. Most other methods are defaults
 * for subclasses to override.
 */
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public abstract class DataObjectHandler implements DataObjectHandlerInterface {
  
  protected FileFilter fileFilter;
  protected String name, englishName;
  protected ImageIcon icon;
  protected BundleContext context;
  
  /**
   * The map is wrapped for single calls across threads, and the LinkedHashMap keeps objects in
   * load order. Iterating it needs a synchronized block on the map, as in getAllLoadedObjects.
   */
  protected Map<DataObject, ServiceRegistration> objects = Collections.synchronizedMap(new LinkedHashMap<DataObject, ServiceRegistration>());
  /**
   * Replaced as a whole by setSelectedObjects, which keeps its own copy of the caller's list.
   */
  protected ArrayList<DataObject> selectedObjects = new ArrayList<DataObject>();
  protected BeltezaFileChooser fileChooser;
  /**
   * Only reported through requiresFile; subclasses set it when an object cannot be created without
   * a file.
   */
  protected boolean requiresFile = false;
  protected String groupName = null;
  protected ImageIcon groupIcon = null;


  public DataObjectHandler(BundleContext context) {
    this.context = context;
    startup();
  }

  public boolean allowStandAlone(){
    return false;
  }
  
  public boolean requiresFile() {
    return requiresFile;
  }

  public String getGroupName() {
    return groupName;
  }

  public ImageIcon getGroupIcon() {
    return groupIcon;
  }
  
  public void cancelAddingDataObject() {
    //Dont need to do anything
  }
  
  protected void setLoading(boolean loading) {
    InfoPanel.getInstance().setDataCaching(this, loading);
  }
  
  private void startup() {
  }
  
  @Override
  public void unload(DataObject object) {
    object.close();
    if(!object.getSymbolicLinks().isEmpty()){
      // Linked objects are unloaded only while this handler still has them, and each recursive
      // call removes that object from the map.
      Object[] obs = object.getSymbolicLinks().values().toArray();
      for(Object obj : obs){
        if(objects.containsKey(obj)){
          unload((DataObject)obj);
        }
      }
    }
    // remove returns the registration, or null when another thread has already unloaded it.
    ServiceRegistration registration = objects.remove(object);
    if (registration != null) {
      registration.unregister();
    }
  }
  
  
  @Override
  public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
    return new JMenuItem[0];
  }

  public void setSelectedObjects(ArrayList<DataObject> objects){
    selectedObjects.clear();
    selectedObjects.addAll(objects);
  }

  public DataObject createObjectDBNode(DBNode node){
    return null;
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public String getName() {
    return name;
  }
  
  public String getEnglishName() {
    return englishName;
  }

  /**
   * The properties are ignored by default; subclasses that use them override this.
   */
  public void createObjectWithProperties(File[] files, Vec4 selectedPosition, Object properties) {
    createObject(files, selectedPosition);
  }
  
  public void createObject(final File[] files, final Vec4 selectedPosition) {
    //First cancel adding in all registered handlers...
    try {
      // This lookup includes this handler if it is registered, so its own cancelAddingDataObject
      // is called too. Each service is released again right after use.
      ServiceReference[] handlers = context.getAllServiceReferences(DataObjectHandlerInterface.class.getName(), null);
      for (ServiceReference reference : handlers) {
        ((DataObjectHandlerInterface)context.getService(reference)).cancelAddingDataObject();
        context.ungetService(reference);
      }
    }catch (Exception e){
      LogHelper.logError(getClass(), e.getStackTrace());
    }
    // The dialog opens only when files is null and a chooser exists. With no chooser, loadData
    // receives the given files, which may be null.
    if (fileChooser != null && files == null){
      SwingUtilities.invokeLater(new Runnable(){

        public void run(){
          if (fileChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            Vec4 pos = selectedPosition;
            // A null position falls back to the cursor location at the moment the user confirms
            // the dialog.
            if (pos == null) {
              pos = LocationHelper.getCursorPositionAsVector();
            }
            // A chooser without multi-selection returns a single file, so it is wrapped in a
            // one-element array to match loadData.
            if (fileChooser.isMultiSelectionEnabled()) {
              loadData(fileChooser.getSelectedFiles(), pos);
            }else{
              loadData(new File[]{fileChooser.getSelectedFile()}, pos);
            }
          }
        }
      });
    }else{
      Vec4 pos = selectedPosition;
      if (pos == null) {
        pos = LocationHelper.getCursorPositionAsVector();
      }
      loadData(files, pos);
    }
  }

  /**
   * Receives the files and a non-null position, unless the cursor helper itself gives null. The
   * call runs on the Swing thread when it comes through the dialog.
   */
  protected abstract void loadData(final File[] files, final Vec4 selectedPosition);
  
  public void open(){
    
  }

  public void close(){
    
  }

  /**
   * A file counts as readable when any of the chooser's filters accepts it; handlers without a
   * chooser read nothing.
   */
  public boolean canRead(File file) {
    if (fileChooser == null) {
      return false;
    }
    for (FileFilter ff : fileChooser.getChoosableFileFilters()) {
      if (ff.accept(file)) {
        return true;
      }
    }
    return false;
  }

  public List<DataObject> getAllLoadedObjects() {
    // Returns a copy, made under the map's lock, so callers can iterate without holding it.
    List<DataObject> results = new ArrayList<DataObject>();
    synchronized (objects) {
      for (DataObject obj : objects.keySet()) {
        results.add(obj);
      }
    }
    return results;
  }
  
  /**
   * Default is true; subclasses override this and allowStandAlone to change how the handler is
   * offered.
   */
  public boolean isWorldWindOnly(){
    return true;
  }
  
}
