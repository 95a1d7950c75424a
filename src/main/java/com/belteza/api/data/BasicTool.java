/*
 * Default implementation of a tool: it stores a name, an icon and the exclusive and toggle flags,
 * and tracks an active state. Changes to the active state are broadcast as "active" property
 * events to registered listeners. Subclasses override setActive or the name methods to attach
 * their own behaviour.
 */
package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class BasicTool implements ToolInterface {

  protected boolean active = false;
  protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  protected Icon icon;
  protected String name = "Default Tool Name";
  protected boolean exclusive = true;
  protected boolean isToggle = false;

  public BasicTool(String name, Icon icon, boolean exclusive, boolean isToggle){
    this.name = name;
    this.icon = icon;
    this.exclusive = exclusive;
    this.isToggle = isToggle;
  }

  public String getToolName() {
    return name;
  }
  
  /**
   * Falls back to the display name; tools whose name is translated override this to return the
   * English text.
   */
  public String getEnglishToolName() {
    return name;
  }

  public boolean isExclusive() {
    return exclusive;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive(boolean newValue) {
    boolean oldValue = active;
    active = newValue;
    // PropertyChangeSupport skips the event when old and new values are equal, so listeners hear
    // only real changes.
    pcs.firePropertyChange("active", oldValue, newValue);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener){
    pcs.addPropertyChangeListener(listener);
  }

  public Icon getIcon() {
    return icon;
  }

  public String getLicense(){
    return "";
  }

  /**
   * Returns a new empty list on each call; tools with children override it.
   */
  public List<ToolInterface> getSubTools(){
    return new ArrayList<ToolInterface>();
  }
  
  public boolean isToggle(){
    return isToggle;
  }
}
