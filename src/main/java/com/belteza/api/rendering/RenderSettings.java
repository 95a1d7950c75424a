package com.belteza.api.rendering;

import com.jogamp.nativewindow.ScalableSurface;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.opengl.awt.GLCanvas;
import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Frustum;
import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RenderSettings is the globalized settings which can be changed during a
 * render loop. These can range from camera symbolic settings, to key rendering
 * components such as the rendering component, listeners, performance sensitive
 * settings and more. <br>
 * <br>
 * Majority of functional tools within BeltezaFX API will depend on this tool-set
 * since it holds the most important settings
 * 
 */
public class RenderSettings {

	public static int eyeIndex = 0;

	public static final Object CACHE_OBJ = new Object();

	public static int[] viewport = new int[4];

	public static final int SHADOW_TEX_SIZE = 2048;

	public static boolean animating = false;
	public static boolean isRolling = false;
	public static boolean followTrack = false;

	public static int EYE_MATRIX = 0;

	public static int SHADOW_MATRIX = 1;

	public static int LOCAL_MATRIX = 2;

	private static final double[] modelviewMatrix = new double[16];
	private static final double[] localviewMatrix = new double[16];
	private static final double[] projectionMatrix = new double[16];

	private static final double[] shadow_modelviewMatrix = new double[16];
	private static final double[] shadow_localviewMatrix = new double[16];
	private static final double[] shadow_projectionMatrix = new double[16];

	private final static double[] mvMatrix = new double[16];
	private final static double[] pMatrix = new double[16];

	/**
	 * Global lighting mode of the renderer
	 */
	public static int LIGHTING = 0;

	public static boolean SMOOTHING = false;

	public static Camera lightCamera = new Camera();

	public static Camera camera = new Camera();

	private static Camera currentCamera = new Camera();

	private static Vec4 previousEyePoint = Vec4.ZERO;

	private static double totalDistance = 0;

	private static float fieldOfView = 60.0f;

	public static boolean magnification = false;
	public static double near = 0d;
	public static double far = 100d;

	public static boolean showLabels = true;

	public static double pixel = 1.0;

	private static float superSample = 1.0f;

	public static float shadowRange = 75.0f;

	private static Canvas pointRenderingComponent;

	private static final List<BeltezaRenderLayer> renderLayers = Collections.synchronizedList(new ArrayList<>());

	private static final PropertyChangeSupport postRenderConfig = new PropertyChangeSupport(new Object());

	private static final PropertyChangeSupport preRenderConfig = new PropertyChangeSupport(new Object());

	private static boolean HDPI_MODE = true;

	private static float renderScale = 1;
	private static float renderScaleX = 1;
	private static float renderScaleY = 1;

	private static boolean ortho = false;

	private static final List<ClipBox> clipBoxes = Collections.synchronizedList(new ArrayList<>());

	public static ClipBox activeClipbox = null;

	private static final LayerComparator comparator = new LayerComparator();

	private static boolean snap = false;

	public static double navSpeed = 1.2;

	public static boolean vectorEnabled = false;

	public static boolean captureImage;

	public static double verticalExaggeration = 1.0;

	public static boolean drawDefaultLayers = true;

	public static boolean shadowPass = false;

	private static boolean doShadows = false;

	private static class LayerComparator implements Comparator<BeltezaRenderLayer> {
		public int compare(BeltezaRenderLayer e1, BeltezaRenderLayer e2) {
			// Equal order numbers compare as 0, so the stable sort keeps layers of one order
			// number in the order they were added.
			if (e1.getOrderNumber() < e2.getOrderNumber())
				return -1;
			if (e1.getOrderNumber() > e2.getOrderNumber())
				return 1;
			return 0;
		}
	}

	static {
		Api.addStartupListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Runs once: the listener unregisters itself, then sorts the layers added before
				// startup.
				Api.removeStartupListener(this);
				sortLayers();
			}
		});
	}

	public static void beginRender() {
		preRenderConfig.firePropertyChange("render", false, true);
	}

	public static boolean isShadowsEnabled() {
		return doShadows;
	}

	public static void setShadowsEnabled(boolean shadows) {
		doShadows = shadows;
	}

	/**
	 * Sets the super sample factor
	 * 
	 * @param value
	 */
	public static void setSuperSample(float value) {
		superSample = value;
		LayoutHelper.forceRedraw();
	}

	/**
	 * Returns the super sample factor currently in use
	 * 
	 * @return
	 */
	public static float getSuperSample() {
		return superSample;
	}

	/**
	 * Used by items within the API to compute line thickness on screen. DPI
	 * affected.
	 * 
	 * @param line
	 * @return
	 */
	public static float getLineWidth(float line) {
		float result = line * getSuperSample();
		if (VideoSettings.enabled) {
			result = (float) (result * VideoSettings.lineWidthMultiplier);
		}
		return result;
	}

	/**
	 * API to be used when measuring font size. DPI affected.
	 * 
	 * @param font
	 * @return
	 */
	public static float getFontSize(float font) {
		float result = font * getSuperSample();
		if (VideoSettings.enabled) {
			result = (float) (result * VideoSettings.fontSizeMultiplier);
		}
		return result;
	}

	/**
	 * Returns the over-all state of how snapping is currently enabled
	 * 
	 * @return
	 */
	public static boolean getSnap() {
		return snap;
	}

	/**
	 * Sets the snapping on globally
	 * 
	 * @param snapp
	 */
	public static void setSnap(boolean snapp) {
		snap = snapp;
	}

	/**
	 * Computes the pixel size for spherical objects at a specified distance
	 * 
	 * @param distance
	 * @return
	 */
	public static double computePixelSizeAtDistance(double distance) {
		// In ortho mode the result is linear in distance over width; a width of 0 gives infinity
		// or NaN here.
		if (ortho)
			return distance / viewport[2];

		// Half the vertical field of view in radians (0.0174533 is about pi/180). At 60 degrees
		// and a 1000 px wide viewport: 2*tan(30deg)/1000 is about 0.001155 world units per pixel
		// per unit of distance. A non-positive width divides by 1 instead of zero.
		double pixelSizeScale = 2.0 * Math.tan(0.5 * fieldOfView * 0.0174533) / (viewport[2] <= 0 ? 1d : viewport[2]);
		return Math.abs(distance) * pixelSizeScale;
	}

	public static boolean isOrtho() {
		return ortho;
	}

	/**
	 * Updates the current view based on movement
	 * 
	 * @param deltaX
	 * @param deltaY
	 * @param deltaZ
	 * @param deltaRX
	 * @param deltaRY
	 * @param deltaRZ
	 * @param shiftDown
	 */
	public static void updateViewPosition(double deltaX, double deltaY, double deltaZ, double deltaRX, double deltaRY,
			double deltaRZ, boolean shiftDown, double moveSpeed, double rotationSpeed) {

		// Any non-zero delta triggers a full realign and redraw; an all-zero call is a no-op.
		if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0 || Math.abs(deltaZ) > 0 || Math.abs(deltaRX) > 0 || Math.abs(deltaRY) > 0
				|| Math.abs(deltaRZ) > 0) {

			Vec4 verticalUp = RenderSettings.camera.getRotateUpVector().normalize3();
			Vec4 cameraUp = RenderSettings.camera.up;
			Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).normalize3();
			Vec4 center = RenderSettings.camera.center;
			Vec4 eye = RenderSettings.camera.eye;

			Vec4 right = verticalUp.cross3(forward);
			Quaternion currentRotation = Quaternion
					.fromMatrix(Matrix.fromViewLookAt(RenderSettings.camera.eye, RenderSettings.camera.center, RenderSettings.camera.up));

			Vec4 verticalMovement = verticalUp.multiply3(-deltaZ * moveSpeed);

			Vec4 translateMovement = new Vec4(deltaX * moveSpeed, 0d, deltaY * moveSpeed, 1.0);

			if (shiftDown) {
				translateMovement = translateMovement.multiply3(10d);
				verticalMovement = verticalMovement.multiply3(10d);
			}

			// Local movement (x strafe, z forward) is rotated into world space by the inverse of
			// the current view rotation. Vertical movement stays along the world rotate-up axis.
			translateMovement = translateMovement.transformBy3(currentRotation.getInverse());

			eye = eye.add3(verticalMovement.add3(translateMovement));
			center = center.add3(verticalMovement.add3(translateMovement));

			Matrix xMatrix = Matrix.fromAxisAngle(Angle.fromDegrees(deltaRX * rotationSpeed), verticalUp.getNegative3());
			Matrix yMatrix = Matrix.fromAxisAngle(Angle.fromDegrees(-deltaRY * rotationSpeed), right.getNegative3());

			// Yaw about the vertical axis and pitch about the right axis are combined, with angles
			// in degrees scaled by rotationSpeed.
			Matrix computeMatrix = xMatrix.multiply(yMatrix);

			// Rotation is applied to the look vector relative to the eye, so the camera turns in
			// place rather than orbiting the origin.
			center = center.subtract3(eye);
			center = center.transformBy3(computeMatrix);
			cameraUp = cameraUp.transformBy3(computeMatrix);
			center = center.add3(eye);

			alignView(eye, center, cameraUp);

			LayoutHelper.forceRedraw();
		}
	}

	/**
	 * Returns the current camera which could be eye, light camera. All depending
	 * on state
	 * 
	 * @return
	 */
	public static Camera getCurrentCamera() {
		return currentCamera;
	}

	public static Camera getEyeCamera() {
		return camera;
	}

	public static Camera getLightCamera() {
		return lightCamera;
	}

	/**
	 * Adds to center camera eye point and center a sinewave for walk simulator
	 * mode.
	 * 
	 * @param center
	 * @return
	 */
	private static Vec4 applyWalkSimulation(Vec4 center) {
		double walkEffect = 0.03; // Amount that bounces
		double pace = .375;
		// Depends on previousEyePoint from the prior eye pass, so the result varies
		// with how far the camera moved since the last frame.
		double distance = center.distanceTo3(previousEyePoint);
		totalDistance += distance;
		// Wraps the accumulated distance after 100 paces (37.5 units). Restarting at this frame's
		// distance rather than zero can cause a small jump in the bob phase.
		if (totalDistance > 100d * pace)
			totalDistance = distance;

		// One vertical bob per 0.375 units walked. The horizontal sway below uses twice the
		// period, giving a figure-eight motion of amplitude 0.03.
		double verticalSinOffset = (totalDistance / pace) * Math.PI;
		double verticalShift = Math.sin(verticalSinOffset) * walkEffect;

		center = center.add3(RenderSettings.camera.getRotateUpVector().multiply3(verticalShift));

		double horizontalSinOffset = (totalDistance / (pace * 2)) * Math.PI;
		double horizontalShift = Math.sin(horizontalSinOffset) * walkEffect;

		Vec4 right = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).cross3(RenderSettings.camera.up).normalize3();
		center = center.add3(right.multiply3(horizontalShift));

		return center;
	}

	private static ArrayList<Vec4> getLightFrustumCornersWorldSpace() {
		Matrix m = Matrix.fromArray(modelviewMatrix, 0, false);
		Matrix p = Matrix.fromPerspective(Angle.fromDegrees(RenderSettings.camera.fov), viewport[2], viewport[3], 1d, shadowRange);
		Matrix inv = p.multiply(m).getInverse();
		ArrayList<Vec4> frustumCorners = new ArrayList<>();

		// Transform the eight frustum corner points in homogeneous coordinates
		// to world coordinates and back to cartesian coordinates.
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {
				for (int z = 0; z < 2; z++) {
					// Corners of the NDC cube (-1..1 on each axis) are unprojected through the
					// inverse view-projection. The perspective here only reaches shadowRange, so
					// shadows cover just that slice of the view.
					Vec4 pt = new Vec4(2.0f * x - 1.0f, 2.0f * y - 1.0f, 2.0f * z - 1.0f, 1.0).transformBy4(inv);
					// Perspective divide back to Cartesian coordinates.
					pt = pt.divide3(pt.w);
					frustumCorners.add(pt);
				}
			}
		}

		return frustumCorners;
	}

	private static Matrix createAsymmetricOrtho(double left, double right, double bottom, double top, double near, double far) {
		final double tx = -(right + left) / (right - left);
		final double ty = -(top + bottom) / (top - bottom);
		final double tz = -(far + near) / (far - near);

		// Standard OpenGL glOrtho layout given row-major and loaded with the row-major flag. Equal
		// left/right, bottom/top or near/far divide by zero.
		double matrixData[] = { 2 / (right - left), 0, 0, tx, 0, 2 / (top - bottom), 0, ty, 0, 0, -2 / (far - near), tz, 0, 0, 0,
				1 };

		return Matrix.fromArray(matrixData, 0, true);
	}

	private static void calculateLightSpaceMatrix() {
		ArrayList<Vec4> corners = getLightFrustumCornersWorldSpace();

		// Use center of frustum as arcball origin.
		Vec4 frustumCenter = new Vec4(0);

		for (Vec4 v : corners) {
			frustumCenter = frustumCenter.add3(v);
		}

		frustumCenter = frustumCenter.divide3(corners.size());
		Vec4 lightDir = lightCamera.eye.subtract3(lightCamera.center).normalize3();
		double pushbackDistance = 1000;
		// The light eye is placed 1000 units from the frustum center along the light direction, so
		// the ortho box sees the whole slice from outside it.
		Vec4 frustumEye = frustumCenter.add3(lightDir.multiply3(pushbackDistance));
		Vec4 up = lightCamera.up;
		Matrix lightView = Matrix.fromViewLookAt(frustumEye, frustumCenter, up);
		lightView.toArray(shadow_modelviewMatrix, 0, false);

		Matrix shadowLocalView = Matrix.fromViewLookAt(Vec4.ZERO, frustumCenter.subtract3(frustumEye), up);
		shadowLocalView.toArray(shadow_localviewMatrix, 0, false);
		// Translation is cleared so the local matrix carries only the light's rotation.
		shadow_localviewMatrix[12] = 0.0;
		shadow_localviewMatrix[13] = 0.0;
		shadow_localviewMatrix[14] = 0.0;

		lightCamera.shadowEye = frustumEye;

		// Calculate an ortho matrix around the projection from the light's point of
		// view.
		double sphereRadius = 0.0f;
		for (Vec4 v : corners) {
			final double distance = frustumCenter.distanceTo3(v);
			if (distance > sphereRadius) {
				sphereRadius = distance;
			}
		}

		// The ceil result is discarded, so sphereRadius stays unrounded.
		Math.ceil(sphereRadius);

		double minX = -sphereRadius;
		double maxX = sphereRadius;
		double minY = -sphereRadius;
		double maxY = sphereRadius;
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;

		for (Vec4 v : corners) {
			// Transform points into light space.
			Vec4 trf = v.transformBy4(lightView);
			minZ = Math.min(minZ, trf.z);
			maxZ = Math.max(maxZ, trf.z);
		}

		// Tune this parameter according to the scene.
		double nearPlane = -maxZ - 500.0f;
		double farPlane = -minZ + 500.0f;

		Matrix lightProjection = createAsymmetricOrtho(minX, maxX, minY, maxY, nearPlane, farPlane);
		lightProjection.toArray(shadow_projectionMatrix, 0, false);
	}

	/**
	 * Positions the camera's view depending on mode of rendering (ortho or perspective), anaglyph
	 * 
	 * @param stereoOffset - The stereo based eye offset of the current camera
	 * @param view         - The int array of viewport view
	 * @param c            - The component being rendered to
	 * @param near         - The camera's near clipping plane distance in world units
	 * @param far          - The camera's far clipping plane distance in world units
	 * @param orth         - True if rendering should be done in orthographic view or false
	 */
	public static void configureRenderPass(Vec4 stereoOffset, int[] view, Canvas c, double near, double far, boolean orth) {
		// Resets to the eye camera every pass; a shadow pass swaps in the light camera and forces
		// ortho.
		currentCamera = camera;
		ortho = orth;
		viewport[0] = view[0];
		viewport[1] = view[1];
		viewport[2] = view[2];
		viewport[3] = view[3];

		if (shadowPass) {
			currentCamera = lightCamera;
			ortho = true;
		}

		// Field of view always comes from the eye camera, even during a shadow pass.
		fieldOfView = (float) camera.fov;

		Vec4 eyePoint = currentCamera.eye.add3(Vec4.ZERO);
		Vec4 centerVector = currentCamera.center.add3(stereoOffset);
		Vec4 upVector = currentCamera.up.add3(Vec4.ZERO);

		if (BeltezaFXRenderer.enableWalk && !shadowPass)
			eyePoint = applyWalkSimulation(eyePoint);

		// The stereo offset is applied after the walk bob, so both eyes share the same bob.
		eyePoint = eyePoint.add3(stereoOffset);

		RenderSettings.near = near;
		RenderSettings.far = far;
		// Pixel size at the look-at distance. This feeds the orthographic extent below, so zoom in
		// ortho depends on the eye-center distance.
		RenderSettings.pixel = computePixelSizeAtDistance(eyePoint.distanceTo3(centerVector));

		Matrix.fromViewLookAt(eyePoint, centerVector, upVector).toArray(mvMatrix, 0, false);
		Matrix.fromViewLookAt(Vec4.ZERO, centerVector.subtract3(eyePoint), upVector).toArray(localviewMatrix, 0, false);
		// Translation is cleared so the local view is rotation only, for eye-relative geometry.
		localviewMatrix[12] = 0.0;
		localviewMatrix[13] = 0.0;
		localviewMatrix[14] = 0.0;

		Matrix.fromPerspective(Angle.fromDegrees(camera.fov), viewport[2], viewport[3], RenderSettings.near, RenderSettings.far)
				.toArray(pMatrix, 0, false);

		// OpenVR supplies its own projection, replacing both the perspective and the ortho one.
		if (OpenVRRenderer.getInstance().getEnabled()) {
			for (int i = 0; i < 16; i++) {
				pMatrix[i] = OpenVRRenderer.getInstance().getProjectionMatrix().get(i);
			}
		} else if (ortho && !shadowPass) {
			Matrix.fromOrthographic(viewport[2] * pixel, viewport[3] * pixel, RenderSettings.near, RenderSettings.far)
					.toArray(pMatrix, 0, false);
		}

		// A shadow pass fills only the shadow_* matrices. Eye matrices keep the last non-shadow
		// pass, which is what getExact*(true) and isVisible read.
		if (shadowPass) {
			calculateLightSpaceMatrix();
		} else {
			System.arraycopy(mvMatrix, 0, modelviewMatrix, 0, 16);
			System.arraycopy(pMatrix, 0, projectionMatrix, 0, 16);
		}

		// Listeners fire after all matrices are written, so they can read the final state for this
		// pass.
		postRenderConfig.firePropertyChange("render", false, true);

		// Stored after the listeners fire, for the next frame's walk distance. A shadow pass keeps
		// it, so the eye pass after it still measures the distance walked since the last frame.
		if (!shadowPass)
			previousEyePoint = camera.eye.add3(Vec4.ZERO);

	}

	public static double[] getModelViewMatrix(boolean local) {
		// Results depend on shadowPass at call time. The array itself is returned, so callers that
		// write to it change the shared state.
		if (local)
			return shadowPass ? shadow_localviewMatrix : localviewMatrix;

		return shadowPass ? shadow_modelviewMatrix : modelviewMatrix;
	}

	public static double[] getProjectionMatrix() {
		return shadowPass ? shadow_projectionMatrix : projectionMatrix;
	}

	public static double[] getExactModelViewMatrix(boolean eye) {
		return eye ? modelviewMatrix : shadow_modelviewMatrix;
	}

	public static double[] getExactProjectionMatrix(boolean eye) {
		return eye ? projectionMatrix : shadow_projectionMatrix;
	}

	public static void addRenderListener(PropertyChangeListener pcl) {
		postRenderConfig.addPropertyChangeListener(pcl);
	}

	public static void removeRenderListener(PropertyChangeListener pcl) {
		postRenderConfig.removePropertyChangeListener(pcl);
	}

	public static void addPreRenderListener(PropertyChangeListener pcl) {
		preRenderConfig.addPropertyChangeListener(pcl);
	}

	public static void removePreRenderListener(PropertyChangeListener pcl) {
		preRenderConfig.removePropertyChangeListener(pcl);
	}

	public static void addClipBox(ClipBox box) {
		clipBoxes.add(box);
	}

	public static void removeClipBox(ClipBox box) {
		clipBoxes.remove(box);
	}

	public static List<ClipBox> getClipBoxes() {
		return clipBoxes;
	}

	/**
	 * Sets the global lighting mode for the renderer
	 * 
	 * @param mode - The lighting mode
	 */
	public static void setLightingMode(int mode) {
		LIGHTING = mode;
	}

	/**
	 * Sets the global smoothing mode for the renderer
	 * 
	 * @param enable - Whether or not smoothing should be enabled
	 */
	public static void toggleSmoothing(boolean enable) {
		SMOOTHING = enable;
	}

	public static Font getScaledFont() {
		if (Api.isWindowsOS()) {
			return new Font("SansSerif", Font.PLAIN,
					(int) (SystemSettings.getFontSize() * (Toolkit.getDefaultToolkit().getScreenResolution() / 96.0)));
		} else {
			return new Font("SansSerif", Font.PLAIN, (int) (SystemSettings.getFontSize() * getRenderScale()));
		}
	}

	/**
	 * Registers the rendering component within the API to be used for DPI, listener and other item
	 * rendering based tasks
	 * 
	 * @param c
	 */
	public static void registerComponent(Canvas c) {
		pointRenderingComponent = c;
		setHDPI(HDPI_MODE);
	}

	/**
	 * Returns currently registered rendering component
	 * 
	 * @return
	 */
	public static Canvas getRenderingComponent() {
		return pointRenderingComponent;
	}

	/**
	 * Enables or disables high resolution DPI mode for open-gl
	 * 
	 * @param enable - Whether or not its enabled
	 */
	public static void setHDPI(boolean enable) {
		HDPI_MODE = enable;

		ScalableSurface pointRenderingComponent;

		if (RenderSettings.pointRenderingComponent instanceof GLCanvas) {
			pointRenderingComponent = (ScalableSurface) RenderSettings.pointRenderingComponent;
		} else {
			// Any registered canvas that is not a GLCanvas is assumed to be a NewtCanvasAWT.
			// Calling this before registerComponent fails with a null component.
			pointRenderingComponent = ((NewtCanvasAWT) RenderSettings.pointRenderingComponent).getNEWTChild();
		}

		if (HDPI_MODE) {
			pointRenderingComponent.setSurfaceScale(new float[] { ScalableSurface.AUTOMAX_PIXELSCALE, ScalableSurface.AUTOMAX_PIXELSCALE });
		} else {
			pointRenderingComponent.setSurfaceScale(new float[] { ScalableSurface.IDENTITY_PIXELSCALE, ScalableSurface.IDENTITY_PIXELSCALE });
		}

	}

	/**
	 * Sets the scale of the point renderer
	 * 
	 * @param scales
	 */
	public static void setRenderScales(float[] scales) {
		renderScaleX = scales[0];
		renderScaleY = scales[1];

		// The average of the x and y scales; the text renderer is rebuilt only when it changes.
		float averageScale = (renderScaleX + renderScaleY) / 2;
		if (averageScale != renderScale) {
			renderScale = averageScale;
			GLUtil.refreshTextRenderer();
		}
	}

	/**
	 * Returns the scaled rendering multiplier. The output from the system (windows / linux settings
	 * to multiply pixel output by)
	 * 
	 * @return
	 */
	public static float getRenderScale() {
		// Includes the super-sample factor, so UI code scaling by this also follows
		// setSuperSample.
		return renderScale * getSuperSample();
	}

	public static double[] getCurrentMVPMatrix() {
		double[] array = new double[16];
		Matrix m = Matrix.fromArray(modelviewMatrix, 0, false);
		Matrix p = Matrix.fromArray(projectionMatrix, 0, false);
		p.multiply(m).toArray(array, 0, false);
		return array;
	}

	/**
	 * Adds a layers to the rendering loop
	 * 
	 * @param layer - BeltezaRenderLayer Layer
	 */
	public static void addRenderLayer(BeltezaRenderLayer layer) {
		renderLayers.add(layer);
		// The list is resorted on every add; see the comparator note on ties.
		sortLayers();
	}

	public static void sortLayers() {
		renderLayers.sort(comparator);
	}

	/**
	 * Removes a layer from the render loop and wW layer array
	 * 
	 * @param layer - BeltezaRenderLayer layer
	 */
	public static void removeRenderLayer(BeltezaRenderLayer layer) {
		renderLayers.remove(layer);
		// Also removes the layer from the WorldWind model, which addRenderLayer never touches.
		Api.getWorldWindow().getModel().getLayers().remove(layer);
	}

	/**
	 * Returns the currently set up list of render layers
	 * 
	 * @return
	 */
	public static List<BeltezaRenderLayer> getRenderLayers() {
		return renderLayers;
	}

	public static void addMouseListener(MouseListener mouseListener) {
		pointRenderingComponent.addMouseListener(mouseListener);
	}

	public static void addMouseMotionListener(MouseMotionListener mouseListener) {
		pointRenderingComponent.addMouseMotionListener(mouseListener);
	}

	public static void addMouseWheelListener(MouseWheelListener mouseListener) {
		pointRenderingComponent.addMouseWheelListener(mouseListener);
	}

	public static void addKeyListener(KeyListener keyListener) {
		pointRenderingComponent.addKeyListener(keyListener);
	}

	public static void removeMouseListener(MouseListener mouseListener) {
		pointRenderingComponent.removeMouseListener(mouseListener);
	}

	public static void removeMouseMotionListener(MouseMotionListener mouseListener) {
		pointRenderingComponent.removeMouseMotionListener(mouseListener);
	}

	public static void removeMouseWheelListener(MouseWheelListener mouseListener) {
		pointRenderingComponent.removeMouseWheelListener(mouseListener);
	}

	public static void removeKeyListener(KeyListener keyListener) {
		pointRenderingComponent.removeKeyListener(keyListener);
	}

	private static boolean lockPosition = false;

	/**
	 * Locks or unlocks the camera eye position used by alignView.
	 * 
	 * @param lock
	 */
	public static void setLockPosition(boolean lock) {
		lockPosition = lock;
	}

	public static boolean isLockPosition() {
		return lockPosition;
	}

	/**
	 * API location used to set spatial position on globe. This should be used by external interface
	 * when hard resetting view.
	 * 
	 * @param eye
	 * @param center
	 * @param up
	 */
	public synchronized static void alignView(Vec4 eye, Vec4 center, Vec4 up) {
		// Rejects zero-sized viewports and degenerate look/up vectors before touching the camera.
		// Up is compared by reference to Vec4.ZERO, so only that exact instance is caught.
		if (viewport[2] == 0 || viewport[3] == 0 || up == Vec4.ZERO || !(center.subtract3(eye).angleBetween3(up).degrees > 0.00001))
			/*
			 * Don't handle the update with width or height is zero, or the up or up and look vectors are the
			 * same.
			 */
			return;

		/** Keep the eye where it is while the position is locked. */
		if (lockPosition) {
			// Overrides only the eye; center and up still come from the caller.
			eye = camera.eye;
		}

		/** Skip up-vector correction while rolling during an animation or in VR. */
		if (!animating || !isRolling) {
			if (!OpenVRRenderer.getInstance().getEnabled()) {
				/* Assure that up is perpendicular to forward */
				Vec4 forward = center.subtract3(eye);
				Vec4 right = forward.cross3(up).normalize3();

				/** Fix camera to line. */
				Line upLine = Line.fromSegment(eye, eye.add3(camera.getRotateUpVector()));
				Vec4 nearestPointOnLine = upLine.nearestPointTo(eye.add3(right));

				/** Get perpendicular vector. Effectively a cross product itself. */
				Vec4 offset = nearestPointOnLine.subtract3(eye);
				// Removes the component of right along the rotate-up axis so right stays
				// horizontal. Up is then rebuilt perpendicular to forward, which keeps the camera
				// from picking up roll.
				right = right.subtract3(offset).normalize3();
				up = right.cross3(forward).normalize3();
			}
		}

		camera.eye = eye;
		camera.center = center;
		camera.up = up;
	}

	public static boolean isVisible(Vec4 position, double diameter) {
		Matrix mv = Matrix.fromArray(modelviewMatrix, 0, false);

		Frustum frustum = Frustum.fromProjectionMatrix(Matrix.fromArray(projectionMatrix, 0, false));
		// The frustum is built from the eye matrices even during a shadow pass.
		frustum = frustum.transformBy(mv.getTranspose());

		double[] frustumPlanes = new double[24];
		int count = 0;

		for (Plane plane : frustum.getAllPlanes()) {
			frustumPlanes[count] = plane.getVector().x;
			count++;
			frustumPlanes[count] = plane.getVector().y;
			count++;
			frustumPlanes[count] = plane.getVector().z;
			count++;
			frustumPlanes[count] = plane.getVector().w;
			count++;
		}

		// A sphere is culled only when its center lies more than its radius behind any plane.
		for (int i = 0; i < 6; i++) {
			if (position.x * frustumPlanes[0 + i * 4] + position.y * frustumPlanes[1 + i * 4] + position.z * frustumPlanes[2 + i * 4]
					+ frustumPlanes[3 + i * 4] < -diameter / 2)
				return false;
		}

		double pixelSize = computePixelSizeAtDistance(camera.eye.distanceTo3(position));
		double pixelWidth = diameter / pixelSize;

		// Objects narrower than 10 pixels on screen are treated as not visible.
		if (pixelWidth > 10.0d)
			return true;
		else
			return false;

	}

	public static boolean isVisible(DataObject object) {
		// Disabled objects and objects without a location are never visible.
		if (object.isEnabled() && object.getLocationAsVec4() != null)
			return isVisible(object.getLocationAsVec4(), object.getDiameter());

		return false;
	}

}
