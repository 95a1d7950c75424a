package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

/**
 * A tool that the program puts into a menu: a toggle is shown as a check item, any other tool as a
 * plain item. Activation is reported through the "active" property.
 */
public interface ToolInterface {

	public String getToolName();

	public String getEnglishToolName();

	public boolean isToggle();

	/**
	 * Activating an exclusive tool from its menu item turns off every other active exclusive tool.
	 */
	public boolean isExclusive();

	public boolean getActive();

	public void setActive(boolean newValue);

	/**
	 * Menu check items re-read getActive on any property change, so setActive must fire one for
	 * the check item to follow.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public Icon getIcon();

	/**
	 * Licence text of the tool, listed in the About dialog.
	 */
	public String getLicense();

	public List<ToolInterface> getSubTools();
}
