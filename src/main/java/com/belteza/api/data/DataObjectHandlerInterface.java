/*
 * Contract that every data-object handler offers as an OSGi service: creating objects from files,
 * positions or database nodes, unloading them, and supplying menu items, names and icons. Callers
 * find handlers through the service registry; createObject in the base class uses this to call
 * cancelAddingDataObject on all of them.
 */
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public interface DataObjectHandlerInterface {

  public boolean requiresFile();
  
  public String getGroupName();
  
  public ImageIcon getGroupIcon();
  
  public void unload(DataObject object);

  /**
   * Tells whether this handler is the one responsible for the given object.
   */
  public boolean supports(DataObject object);

  public void createObject(File[] files, Vec4 selectedPosition);
  
  public void createObjectWithProperties(File[] file, Vec4 selectedPosition, Object properties);

  public JMenuItem[] getContextualItems(ArrayList<DataObject> objects);

  public void setSelectedObjects(ArrayList<DataObject> objects);
  
  public DataObject createObjectDBNode(DBNode node);

  public ImageIcon getIcon();

  public String getName();
  
  public String getEnglishName();

  public void open();

  public void close();

  public boolean canRead(File file);

  public List<DataObject> getAllLoadedObjects();

  /**
   * Called on every handler before any handler starts creating a new object.
   */
  public void cancelAddingDataObject();
  
  public boolean isWorldWindOnly();
  
  public boolean allowStandAlone();

}
