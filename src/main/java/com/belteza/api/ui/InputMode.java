/*
 * Bundles up to three mouse listeners that InputSelector attaches together, with a flag marking
 * data-add modes.
 */
package com.belteza.api.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;

public class InputMode {
	public boolean isDataAddMode=false;
	
	public MouseAdapter mouseAdapter;
	public MouseMotionAdapter mouseMotionAdapter;
	public MouseWheelListener mouseWheelListener;
}
