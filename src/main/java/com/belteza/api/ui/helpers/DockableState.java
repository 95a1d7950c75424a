package com.belteza.api.ui.helpers;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

/**
 * The default grid rectangle (fractions 0-1) and visibility of a docked window, kept to restore it.
 */
public class DockableState {
	/**
	 * The docked window these values restore.
	 */
	public DefaultSingleCDockable dockable;
	public double x, y, width, height;
	public boolean visible;
}
