package com.belteza.api.ui.helpers;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.ElevationModel;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * Where the cursor is in the world. Each frame the viewer hands the resolved frame buffer to
 * process, which reads the depth (or, in the picking pass, the pick colour) under the mouse. Window
 * coordinates are render-buffer pixels with y growing upward, depth 0..1.
 */
public class LocationHelper {
	private static Point mousePosition;
	/**
	 * Starts at the origin, so getCursorPosition has a value before the first frame.
	 */
	private static Vec4 cursorPosition = Vec4.ZERO;
	private static Vec4 centerPosition;
	private static Vec4 snapPoint;
	/**
	 * Reused each pass; getPickedColour hands out this array, and the next colour pass overwrites
	 * it.
	 */
	private static final byte[] pickedColour = new byte[4];
	private static int searchMode = 1;
	private static int searchWidth = 50;
	/** The frame buffer depth and colour are read from; the last one given to process. */
	private static int readFbo = 0;

	/**
	 * Points further from the earth's centre than half its radius are geographic (globe) points;
	 * local scenes sit near the origin.
	 */
	public static boolean isOnGlobe(Vec4 point) {
		// Null is never on the globe. The threshold is half the polar radius, about 3,180 km.
		return point != null && point.getLength3() > Earth.WGS84_POLAR_RADIUS / 2d;
	}

	public static Position getCursorPosition() {
		return Api.getWorldWindow().getGlobe().computePositionFromPoint(cursorPosition);
	}

	public static Vec4 getCursorPositionAsVector() {
		return cursorPosition;
	}

	/**
	 * The world position under the centre of the view; null until a frame has been drawn.
	 */
	public static Position getCenterPosition() {
		if (centerPosition == null)
			return null;
		return Api.getWorldWindow().getGlobe().computePositionFromPoint(centerPosition);
	}

	public static Vec4 getCenterPositionAsVector() {
		return centerPosition != null ? centerPosition : RenderSettings.camera.center;
	}

	/**
	 * Ground elevation at the location. Elevation tiles load in the background, so this waits up to
	 * timeout ms for the best resolution there, then returns the best value it has.
	 */
	public static double getBestElevation(LatLon location, long timeout) {
		if (Api.getWorldWindow() == null)
			return 0;
		ElevationModel model = Api.getWorldWindow().getGlobe().getElevationModel();
		// A zero-size sector holding only the location.
		Sector sector = new Sector(location.latitude, location.latitude, location.longitude, location.longitude);
		double best = model.getBestResolution(sector);
		double[] elevation = new double[1];
		long end = System.currentTimeMillis() + timeout;
		// getElevations returns the resolution it reached, and a larger value is coarser. The loop
		// polls every 50 ms until the best resolution arrives or time runs out; with timeout 0 it
		// reads once.
		while (model.getElevations(sector, Collections.singletonList(location), best, elevation) > best
				&& System.currentTimeMillis() < end)
			Api.sleep(50);
		return elevation[0];
	}

	/**
	 * World point to window coordinates with the current matrices; null behind the eye.
	 */
	public static Vec4 project(Vec4 point) {
		Matrix mvp = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false).multiply(
				Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false));
		Vec4 clip = new Vec4(point.x, point.y, point.z, 1).transformBy4(mvp);
		// At or behind the eye, w <= 0, and dividing by it would mirror the point onto the screen.
		if (clip.w <= 0)
			return null;
		int[] vp = RenderSettings.viewport;
		// Maps normalised -1..1 onto the viewport; in a viewport of 0, 0, 800, 600, x 0 becomes
		// 400. Depth goes from -1..1 to 0..1.
		return new Vec4(vp[0] + vp[2] * (clip.x / clip.w + 1) / 2, vp[1] + vp[3] * (clip.y / clip.w + 1) / 2,
				(clip.z / clip.w + 1) / 2);
	}

	/**
	 * Window coordinates (x, y, depth 0..1) to the world point, the inverse of project.
	 */
	public static Vec4 unProject(Vec4 window) {
		Matrix inverse = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false).multiply(
				Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false)).getInverse();
		int[] vp = RenderSettings.viewport;
		// The exact inverse of project's mapping; window x 400 in an 800-wide viewport gives 0.
		Vec4 ndc = new Vec4(2 * (window.x - vp[0]) / vp[2] - 1, 2 * (window.y - vp[1]) / vp[3] - 1, 2 * window.z - 1, 1);
		Vec4 world = ndc.transformBy4(inverse);
		// Divides by w to leave homogeneous coordinates.
		return new Vec4(world.x / world.w, world.y / world.w, world.z / world.w);
	}

	/**
	 * Reads the depth under p (render-buffer pixels, y down) from the frame buffer last given to
	 * process. With search on and a mode above 0, the closest covered pixel within a width-wide
	 * square is taken instead. Returns {x, y, depth} in window coordinates; depth 1 means nothing
	 * was drawn there.
	 */
	public static float[] readDepthBuffer(GL2 gl, Point p, boolean search, int mode, int width) {
		int w = RenderSettings.viewport[2];
		int h = RenderSettings.viewport[3];
		int x = p.x;
		// Flips y from downward mouse rows to upward GL rows; with h 600, p.y 0 becomes row 599.
		int y = h - 1 - p.y;
		// Width 50 gives half 25, a square 51 pixels wide.
		int half = search && mode > 0 ? width / 2 : 0;
		int x0 = Math.max(0, x - half), y0 = Math.max(0, y - half);
		// Clamped to the viewport; a point wholly outside it leaves sw or sh <= 0.
		int sw = Math.min(w - 1, x + half) - x0 + 1, sh = Math.min(h - 1, y + half) - y0 + 1;
		// The default is the pixel itself at depth 1, meaning nothing was drawn there.
		float[] result = { x, y, 1f };
		if (sw <= 0 || sh <= 0)
			return result;
		FloatBuffer depth = Buffers.newDirectFloatBuffer(sw * sh);
		// The previous read binding is put back at once, so the viewer's own binding is unchanged.
		int previous = bindRead(gl);
		gl.glReadPixels(x0, y0, sw, sh, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, depth);
		gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, previous);
		double nearest = Double.MAX_VALUE;
		for (int j = 0; j < sh; j++) {
			for (int i = 0; i < sw; i++) {
				// Rows run bottom-up from y0, each sw values long.
				float d = depth.get(j * sw + i);
				double distance = Math.pow(x0 + i - x, 2) + Math.pow(y0 + j - y, 2);
				// Depth 1 is cleared background. The strict < keeps the first pixel found among
				// equally close ones.
				if (d < 1f && distance < nearest) {
					nearest = distance;
					result = new float[] { x0 + i, y0 + j, d };
				}
			}
		}
		return result;
	}

	/**
	 * Returns the binding it replaced, for the caller to restore.
	 */
	private static int bindRead(GL2 gl) {
		int[] previous = new int[1];
		gl.glGetIntegerv(GL2.GL_READ_FRAMEBUFFER_BINDING, previous, 0);
		gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, readFbo);
		return previous[0];
	}

	/**
	 * Reads from fbo at p (render-buffer pixels, y down): the pick colour in the colour pass,
	 * otherwise the world positions under the cursor and under the view centre. Where nothing was
	 * drawn, the cursor lies at the depth of the camera's centre point.
	 */
	public static void process(GL2 gl, Point p, int fbo, boolean colourPass) {
		// Kept so readDepthBuffer reads the same buffer until the next frame.
		readFbo = fbo;
		int w = RenderSettings.viewport[2];
		int h = RenderSettings.viewport[3];
		boolean inside = p.x >= 0 && p.y >= 0 && p.x < w && p.y < h;
		if (colourPass) {
			ByteBuffer colour = Buffers.newDirectByteBuffer(4);
			// Outside the viewport nothing is read, the fresh direct buffer stays zero, and the
			// picked colour becomes 0, 0, 0, 0.
			if (inside) {
				int previous = bindRead(gl);
				gl.glReadPixels(p.x, h - 1 - p.y, 1, 1, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, colour);
				gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, previous);
			}
			colour.get(pickedColour);
			// The colour pass leaves the cursor and centre positions as they were.
			return;
		}
		// A snap point overrides the depth read.
		if (snapPoint != null) {
			cursorPosition = snapPoint;
		} else if (inside) {
			float[] xyd = readDepthBuffer(gl, p, true, searchMode, searchWidth);
			Vec4 center = project(RenderSettings.camera.center);
			// Outside the viewport the cursor keeps its last position. Over empty space it takes
			// the depth of the camera's centre point, and if that point is behind the eye it too
			// stays put.
			if (xyd[2] < 1f)
				cursorPosition = unProject(new Vec4(xyd[0], xyd[1], xyd[2]));
			else if (center != null)
				cursorPosition = unProject(new Vec4(xyd[0], xyd[1], center.z));
		}
		// The centre is read every frame, even when the mouse is outside the view.
		float[] c = readDepthBuffer(gl, new Point(w / 2, h / 2), true, searchMode, searchWidth);
		centerPosition = c[2] < 1f ? unProject(new Vec4(c[0], c[1], c[2])) : RenderSettings.camera.center;
	}

	/**
	 * How process searches for depth around the cursor: mode 0 reads the pixel itself, mode 1 the
	 * closest covered pixel within width pixels.
	 */
	public static void setSearchMode(int mode, int width) {
		// No range check; a mode <= 0 makes readDepthBuffer read only the pixel itself.
		searchMode = mode;
		searchWidth = width;
	}

	/**
	 * A point the cursor snaps to in the next frames; null releases it.
	 */
	public static void setSnapPoint(Vec4 point) {
		snapPoint = point;
	}

	/**
	 * Takes the mouse position in component pixels and keeps it in render-buffer pixels.
	 */
	public static void setMousePosition(Point p) {
		float scale = RenderSettings.getRenderScale();
		// With scale 2, (100, 50) becomes (200, 100); fractions are cut off.
		mousePosition = p == null ? null : new Point((int) (p.x * scale), (int) (p.y * scale));
	}

	public static Point getMousePosition() {
		return mousePosition;
	}

	/**
	 * RGBA of the pixel under the cursor in the last picking pass.
	 */
	public static byte[] getPickedColour() {
		return pickedColour;
	}
}
