package com.belteza.api.rendering.globe;

import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Frustum;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.view.ViewUtil;
import gov.nasa.worldwind.view.firstperson.BasicFlyView;

import java.awt.Rectangle;

/**
 * The WorldWind view of the viewer's globe. It is not driven by WorldWind's input handlers: each
 * frame setViewMatrix copies the RenderSettings camera and matrices into it, so globe layers draw
 * from the same eye as the rest of the scene.
 */
public class BeltezaFlyView extends BasicFlyView {

	/**
	 * Takes the current RenderSettings pass (modelview, projection, viewport, clip distances) as
	 * this view's state and loads it into GL.
	 */
	public void setViewMatrix(DrawContext dc) {
		this.dc = dc;
		this.globe = dc.getGlobe();
		Camera camera = RenderSettings.getCurrentCamera();
		// OpenGL matrix arrays are column-major, hence rowMajor false.
		modelview = Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false);
		// The inverse is computed here once, because getEyePoint below reads it.
		modelviewInv = modelview.getInverse();
		projection = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false);
		viewport = new Rectangle(RenderSettings.viewport[0], RenderSettings.viewport[1], RenderSettings.viewport[2],
				RenderSettings.viewport[3]);
		nearClipDistance = RenderSettings.near;
		farClipDistance = RenderSettings.far;
		frustum = Frustum.fromProjectionMatrix(projection);
		// Clearing the cached values makes WorldWind recompute the frustum and the eye vectors
		// from the new matrices, not reuse last frame's.
		lastFrustumInModelCoords = null;
		lastEyePoint = null;
		lastUpVector = null;
		lastForwardVector = null;
		// This must come after modelviewInv and globe are set, since getEyePoint and the view
		// state depend on them.
		ViewUtil.ViewState state = ViewUtil.computeViewState(globe, getEyePoint(), camera.center, camera.up);
		eyePosition = state.getPosition();
		lastEyePosition = eyePosition;
		heading = state.getHeading();
		pitch = state.getPitch();
		roll = state.getRoll();
		// Needs globe and eyePosition, which are set above.
		horizonDistance = computeHorizonDistance();
		loadGLViewState(dc, modelview, projection);
		// A new state id tells WorldWind layers that the view has changed this frame.
		updateModelViewStateID();
	}
}
