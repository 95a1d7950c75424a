/*
 * Colour-coded picking: between startPicking and endPicking each pickable object gets a unique
 * colour from getPickColour and is registered with addToPickList, and endPicking maps the colour
 * read back by LocationHelper to its object. Mouse listeners registered at class load track drags
 * so the picked object stays fixed while dragging.
 */
package com.belteza.api.rendering;

import com.belteza.api.ui.helpers.LocationHelper;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class BeltezaPickUtil {
	private static final HashMap<Integer, Object> pickList = new HashMap<Integer, Object>();
	private static int rgb = 0;
	private static Color colour;
	private static Object pickedObject;
	private static boolean draggingObject = false;
	private static boolean emptyDrag = false;
	
	private static final MouseAdapter ml = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			draggingObject = false;
		}
	};
		
	private static final MouseMotionListener mml = new MouseMotionListener() {
		@Override
		public void mouseDragged(MouseEvent e) {
			// && binds tighter than ||: a left drag with an object picked, or a drag holding left
			// and right together, counts as an object drag.
			if (getPickedObject() != null && SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isLeftMouseButton(e) && SwingUtilities.isRightMouseButton(e)) {
				e.consume();
				draggingObject = true;
			}
			
			emptyDrag = getPickedObject() == null;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			emptyDrag = false;
			draggingObject = false;
		}
	};
	
	static {
		RenderSettings.addMouseListener(ml);
		RenderSettings.addMouseMotionListener(mml);
	}
	
	public static boolean isDragging() {
		return draggingObject || emptyDrag;
	}
	
	public static boolean isObjectDrag() {
		return draggingObject;
	}
	
	public static void startPicking() {
		rgb = 0x40000;
		pickList.clear();
	}
	
	public static void endPicking() {
		if (!isDragging()) {
			// Masking turns signed bytes into 0..255; new Color(r,g,b) has alpha 255, so map keys
			// must be Color.getRGB() values like those of getPickColour colours.
			colour = new Color(LocationHelper.getPickedColour()[0] & 0xFF, LocationHelper.getPickedColour()[1] & 0xFF, LocationHelper.getPickedColour()[2] & 0xFF);
			if (pickList.containsKey(colour.getRGB())) {
				pickedObject = pickList.get(colour.getRGB());
			
			} else {
				pickedObject = null;
			}
		}
	}

	public static void addToPickList(int colourRGB, Object object) {
		pickList.put(colourRGB, object);
	}

	public static Object getPickedObject() {
		return pickedObject;
	}
	
	/**
	 * After startPicking the first colour is 0x40001.
	 */
	public static Color getPickColour() {
		rgb++;
		return new Color(rgb);
	}
	
}
