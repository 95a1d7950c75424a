package com.belteza.example.marker;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.util.Collections;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * The example data type: a marker, a point placed in the world for a file (a photo, a note...),
 * which it keeps as its resource. It draws itself as a point and writes its position.
 */
public class Marker extends DataObject {

	/** Tag of the nodes that hold markers, so the handler knows its own nodes. */
	public static final String TAG = "Marker";

	public Marker(BundleContext context, ImageIcon icon) {
		super(context, icon, true, true, true, true);
	}

	/**
	 * Draws the marker as a point, relative to the eye (the layer's reference centre).
	 */
	public void render(GL2 gl, Vec4 eye) {
		// Vertices are drawn relative to the eye, so the layer must use the same eye as its
		// reference centre.
		Vec4 p = getLocationAsVec4().subtract3(eye);
		preRender(gl);
		gl.glPointSize(12);
		gl.glColor3f(1f, 0.4f, 0f);
		gl.glBegin(GL2.GL_POINTS);
		gl.glVertex3d(p.x, p.y, p.z);
		gl.glEnd();
		postRender(gl);
	}

	@Override
	public void export(OutputWriter writer) {
		// One position per marker, given as a world point; the writer converts it into the user's
		// system.
		writer.writeData(getName(), Collections.singletonList(getLocationAsVec4()));
	}

	@Override
	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		// createObjectDBNode in the handler matches on this tag; a node saved without it is not
		// restored as a marker.
		node.setTagID(TAG);
		return node;
	}

	/**
	 * Restores the marker and fetches its file where it lies on a point server.
	 */
	@Override
	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);
		// Runs after super.fromDBNode, which must first restore the resources that are downloaded
		// here.
		downloadResources();
	}
}
