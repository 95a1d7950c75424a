/*
 * Turns chosen files and stored project nodes into Marker objects and draws them. Both loadData
 * and createObjectDBNode build a Marker with the handler's shared icon and hand it to add, which
 * registers it as a DataObject service. The render layer set up in the constructor then draws,
 * each frame, the enabled objects that getAllLoadedObjects returns.
 */
package com.belteza.example.marker;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * Handler of the marker data type, offered in File > data: each file chosen becomes a marker at
 * the given position (the cursor's when none is given). Its layer draws the enabled markers.
 */
public class MarkerHandler extends DataObjectHandler {

	public MarkerHandler(BundleContext context) {
		super(context);
		name = englishName = "Marker";
		icon = new ImageIcon(DataObject.class.getClassLoader().getResource("icons/green.png"));
		requiresFile = true;
		RenderSettings.addRenderLayer(new BeltezaRenderLayer(BeltezaRenderLayer.OBJECT, false, false) {
			@Override
			public void render(GL2 gl, Vec4 eye, boolean picking) {
				// Every loaded object is cast to Marker, so any other type here would throw a
				// ClassCastException.
				for (DataObject marker : getAllLoadedObjects()) {
					if (marker.isEnabled()) {
						((Marker) marker).render(gl, eye);
					}
				}
			}
		});
	}

	@Override
	protected void loadData(File[] files, Vec4 selectedPosition) {
		for (File file : files) {
			Marker marker = new Marker(context, icon);
			marker.setName(file.getName());
			// The chosen file is kept as the marker's resource, so it is stored with the marker.
			marker.getResources().add(new DBResource(file.toURI()));
			marker.setLocationAsVec4(selectedPosition);
			add(marker);
		}
	}

	@Override
	public DataObject createObjectDBNode(DBNode node) {
		// A node with another tag gives null and loads nothing.
		if (!Marker.TAG.equals(node.getTagID())) {
			return null;
		}
		Marker marker = new Marker(context, icon);
		marker.fromDBNode(node);
		add(marker);
		return marker;
	}

	private void add(Marker marker) {
		// The objects map keys each marker to its service registration.
		objects.put(marker, context.registerService(DataObject.class.getName(), marker, null));
	}

	@Override
	public boolean supports(DataObject object) {
		return object instanceof Marker;
	}
}
