/*
 * A JOGL canvas that renders the shared RenderSettings camera's scene and turns mouse, wheel and
 * key input into edits of that camera. In display it either hands the frame to the VR renderer or,
 * for each eye, draws an optional shadow pass, an off-screen picking pass on the first eye and
 * then the visible pass, all through draw, which clears a texture target and calls
 * renderBackground and renderOverlays. renderOverlays draws the optional WorldWind globe through
 * the DrawContextImpl built in the constructor, then every render layer, clipping each one that is
 * not clip-safe by each enabled clip box. Movement-key state sits in static fields: a daemon
 * thread requests a redraw every 25 ms while a key is held, and display applies the movement
 * before rendering. compileTextures then hands the main texture to the shadow and FX renderers and
 * draws it at the canvas surface size.
 */
package com.belteza.api.rendering.local;

import com.jogamp.nativewindow.ScalableSurface;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.handlers.DBManagerHelper;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.input.mouse.FPVMousePropertiesPanel;
import com.belteza.api.input.mouse.MousePropertiesPanel;
import com.belteza.api.input.mouse.BeltezaFPVMouseInterface;
import com.belteza.api.input.mouse.BeltezaMouseInterface;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaFXRenderer;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.BeltezaRenderPanel;
import com.belteza.api.rendering.BeltezaRenderToTexture;
import com.belteza.api.rendering.BeltezaShadowRenderer;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.rendering.globe.BeltezaFlyView;
import com.belteza.api.rendering.openVR.ClientCallback;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.time.SystemClock;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.StereoHelper;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.Locatable;
import gov.nasa.worldwind.WorldWindowImpl;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.CompassLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.Earth.BMNGWMSLayer;
import gov.nasa.worldwind.layers.Earth.LandsatI3WMSLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.ScalebarLayer;
import gov.nasa.worldwind.layers.SkyColorLayer;
import gov.nasa.worldwind.layers.SkyGradientLayer;
import gov.nasa.worldwind.layers.StarsLayer;
import gov.nasa.worldwind.layers.TiledImageLayer;
import gov.nasa.worldwind.layers.WorldMapLayer;
import gov.nasa.worldwind.layers.mercator.MercatorTiledImageLayer;
import gov.nasa.worldwind.layers.placename.PlaceNameLayer;
import gov.nasa.worldwind.render.DrawContextImpl;
import gov.nasa.worldwind.render.GLRuntimeCapabilities;
import gov.nasa.worldwind.render.OrderedRenderable;
import gov.nasa.worldwind.render.TextRendererCache;
import gov.nasa.worldwind.render.airspaces.editor.AbstractAirspaceEditor;
import gov.nasa.worldwind.terrain.SectorGeometryList;
import gov.nasa.worldwind.util.Logging;
import gov.nasa.worldwind.view.ViewUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class LocalViewer extends GLCanvas implements GLEventListener, BeltezaRenderPanel, BeltezaMouseInterface,
		BeltezaFPVMouseInterface, LocalViewerInterface, ClientCallback {
	/**
	 * Both entries start at -1, which marks the surface scale as unread. display reads the scale
	 * from the rendering component on the first shown frame and passes it to RenderSettings; only
	 * the first entry is tested.
	 */
	private static final float[] scales = new float[] { -1, -1 };
	/**
	 * Set while the left button is held in orbit (non-FPV) mode; renderOverlays then draws an axis
	 * at the orbit center, except during picking.
	 */
	private static boolean renderAxis = false;
	/**
	 * Last press or drag point in render-scaled pixels. The drag handler replaces it on every
	 * event, so each drag yields the delta since the previous event rather than since the press.
	 */
	private static Point mouseDown = new Point();
	/**
	 * Passed to configureRenderPass as the distance range; configMaxDistance resets them to 1000
	 * and 1 before each use, so these initial values never reach a pass.
	 */
	private static double maxDistance = 1000;
	private static double minDistance = 10;
	private static boolean ortho = false;
	/**
	 * The three adjusts are -1, 0 or 1, set by keyPressed in FPV mode and zeroed by keyReleased.
	 * multiAdjust is 1 with Shift held and 0.1 without, and display scales each by navSpeed: W
	 * without Shift at navSpeed 1 moves 0.1 units per frame.
	 */
	private static double forwardAdjust = 0, rightAdjust = 0, upAdjust = 0, multiAdjust = 1;
	/**
	 * True only for the off-screen picking pass in display; draw then skips the background,
	 * renderOverlays clears the snap point and hides the axis, and renderLayer passes it on to
	 * each layer.
	 */
	private static boolean picking = false;
	/**
	 * Main target for picking and visible passes, read by processCursorPosition and grabFrame and
	 * composited by compileTextures.
	 */
	private final BeltezaRenderToTexture rttSupport = new BeltezaRenderToTexture();
	private final BeltezaRenderToTexture previousrttSupport = new BeltezaRenderToTexture();
	/**
	 * Configured as a shadow buffer in the constructor and used as the target of the shadow pass.
	 */
	private final BeltezaRenderToTexture shadowrttSupport = new BeltezaRenderToTexture();
	/**
	 * Set by setupFrame; when both are positive they replace the surface size as the frame size.
	 */
	private int altWidth = 0, altHeight = 0;
	private final Dimension targetSize = new Dimension(0, 0);
	/**
	 * offScreenSize is targetSize times the super-sample factor: 800x600 at factor 2 gives
	 * 1600x1200.
	 */
	private final Dimension offScreenSize = new Dimension(0, 0);
	private boolean invertY = false;
	private boolean invertWheel = false;
	private boolean invertFPVY = false;
	/**
	 * While true, mouseMoved stops updating LocationHelper, so the last stored position stays in
	 * use.
	 */
	private boolean fullScreenActive = false;
	/**
	 * The GL of the current VR frame, stored by drawVR so drawScene, which receives only an eye
	 * index, can draw with it.
	 */
	private GL2 vrGL;
	private OpenVRRenderer vrRenderer;
	/**
	 * WorldWind draw context with an Earth model and the fly view, used only by renderGlobe and
	 * configMaxDistance; the capabilities object and context are re-initialised each globe frame.
	 */
	private DrawContextImpl dc = new DrawContextImpl();
	private Globe globe = new Earth();
	private GLRuntimeCapabilities glc = new GLRuntimeCapabilities();
	private BeltezaFlyView bfv = new BeltezaFlyView();
	/**
	 * Off by default; setGlobe toggles it, and it gates renderGlobe and the horizon limit in
	 * configMaxDistance.
	 */
	private boolean isGlobeEnabled = false;
	/**
	 * Created on the first displayImage call and then reused, so repeated calls update one window.
	 */
	private static JFrame frame;
	private static JLabel label;
	/**
	 * Bundle context that configMaxDistance uses to list every data object.
	 */
	private final BundleContext bc;
	private static List<Double> minVector = new ArrayList<Double>();
	private static List<Double> maxVector = new ArrayList<Double>();
	private static final GLU glu = new GLU();
	/**
	 * Created on the first render3Dcursor call and reused for every cursor sphere after it.
	 */
	private static GLUquadric quadric;
	private static int motionLoopCounter = 0;
	private static int motionLoopLimit = 1;

	/**
	 * Builds the WorldWind model with sky and imagery layers, sets the camera from the startup
	 * positions, starts the input-polling thread and attaches every input listener to the canvas.
	 */
	public LocalViewer(BundleContext context) {
		super(GLUtil.getCapabilities());
		vrRenderer = OpenVRRenderer.getInstance();
		RenderSettings.setShadowsEnabled(false);
		// The shadow texture is set up as a shadow buffer even though shadows start disabled.
		shadowrttSupport.setShadowBuffer();
		bc = context;
		dc.setGLRuntimeCapabilities(glc);
		dc.setGpuResourceCache(WorldWindowImpl.createGpuResourceCache());
		dc.setTextRendererCache(new TextRendererCache());
		dc.setModel(new BasicModel(globe, new LayerList()));
		bfv.setGlobe(globe);
		dc.setView(bfv);
		dc.getModel().getLayers().clearList();
		// Layers draw in list order in renderGlobe, so the sky colour layer goes first, under the
		// imagery.
		dc.getModel().getLayers().add(new SkyColorLayer());
		dc.getModel().getLayers().add(new BMNGOneImage());
		dc.getModel().getLayers().add(new BMNGWMSLayer());
		dc.getModel().getLayers().add(new LandsatI3WMSLayer());
		// Startup positions are read as eye, center and up, in that order.
		RenderSettings.camera.eye = SystemSettings.getStartupPositions()[0];
		RenderSettings.camera.center = SystemSettings.getStartupPositions()[1];
		RenderSettings.camera.up = SystemSettings.getStartupPositions()[2];
		RenderSettings.camera.setRotateUpVector(Vec4.UNIT_Z);
		// Polls every 25 ms while the application runs. While any movement key is held it requests
		// a redraw, so display, which applies the movement, keeps running at about 40 frames a
		// second with no other events. No redraw is requested during a shadow pass or while
		// VideoSettings is enabled.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (Api.applicationRunning) {
					if (forwardAdjust != 0 || rightAdjust != 0 || upAdjust != 0) {
						if (!RenderSettings.shadowPass && !VideoSettings.enabled)
							LayoutHelper.forceRedraw();
					}
					Api.sleep(25);
				}
			}
		});
		// Daemon, so this loop does not keep the JVM alive after other threads end.
		t.setDaemon(true);
		t.setName("input thread");
		t.start();

		// A clock change can alter what is drawn, so a redraw follows unless video output is
		// enabled.
		SystemClock.addTimeChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (!VideoSettings.enabled) {
					LayoutHelper.forceRedraw();
				}
			}
		});
		vrRenderer.registerWindow(this);
		MousePropertiesPanel.addMouseHandler(this);
		FPVMousePropertiesPanel.addMouseHandler(this);
		// Registers this canvas for its own GL callbacks, so init and display run on its drawable.
		addGLEventListener(this);
		// A zero minimum size lets layouts shrink the canvas freely.
		setMinimumSize(new Dimension(0, 0));
		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Consumed events, a locked position and layout editing all leave the camera
				// unchanged.
				if (e.isConsumed() || RenderSettings.isLockPosition() || LayoutHelper.isEditing())
					return;
				Vec4 center = RenderSettings.camera.center;
				Vec4 eye = RenderSettings.camera.eye;

				// FPV: eye and center move together along the rotate-up vector. units = scroll /
				// 2, divided by 10 without Shift, times navSpeed: scroll 3 without Shift at
				// navSpeed 1 moves both 0.15 units against the up vector.
				if (ViewTracker.isFPV()) {
					double units = e.getUnitsToScroll() / 2d;
					if (!e.isShiftDown())
						units = units / 10d;
					units = units * RenderSettings.navSpeed;
					eye = RenderSettings.camera.eye.subtract3(RenderSettings.camera.getRotateUpVector()
							.multiply3(units));
					center = RenderSettings.camera.center.subtract3(RenderSettings.camera.getRotateUpVector().multiply3(
							units));
				} else {
					// Orbit: each scroll unit moves the eye by one fiftieth of (eye - center)
					// scaled by navSpeed, so scroll 3 at navSpeed 1 moves the eye 6% farther out;
					// invertWheel flips the sign.
					Vec4 diff = RenderSettings.camera.eye.subtract3(RenderSettings.camera.center).multiply3(
							RenderSettings.navSpeed);
					// When the eye is within one unit of the center and the wheel zooms in, the
					// center is pushed forward by the same step, so the view dollies forward
					// instead of closing on the center.
					if (diff.getLength3() < 1d
							&& (!invertWheel && e.getUnitsToScroll() < 0 || invertWheel && e.getUnitsToScroll() > 0))
						center = RenderSettings.camera.center.subtract3(diff.divide3(50d).multiply3(
								Math.abs(e.getUnitsToScroll())));
					if (!invertWheel)
						eye = RenderSettings.camera.eye.add3(diff.divide3(50d).multiply3(e.getUnitsToScroll()));
					else
						eye = RenderSettings.camera.eye.subtract3(diff.divide3(50d).multiply3(e.getUnitsToScroll()));
				}

				RenderSettings.alignView(eye, center, RenderSettings.camera.up);
				LayoutHelper.forceRedraw();
			}

		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Object drags and layout editing skip camera changes here, but drift compensation
				// and the redraw below still run.
				if (!BeltezaPickUtil.isObjectDrag() && !LayoutHelper.isEditing()) {
					Point p = new Point(e.getPoint());
					// Scaled by renderScale / superSample to match mouseDown's units: at render
					// scale 2 and super-sample 2 the factor is 1.
					p.x = (int) (p.x * (RenderSettings.getRenderScale() / RenderSettings.getSuperSample()));
					p.y = (int) (p.y * (RenderSettings.getRenderScale() / RenderSettings.getSuperSample()));
					if (!e.isConsumed()) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							int x = p.x - mouseDown.x;
							int y = p.y - mouseDown.y;
							mouseDown = p;
							// Left drag rotates by the pixel delta since the last event.
							updateViewMatrix(x, y);
						} else if (SwingUtilities.isRightMouseButton(e) && !RenderSettings.isLockPosition()) {
							double diffX = p.x - mouseDown.x;
							double diffY = p.y - mouseDown.y;
							// Right drag pans. The pan rate is eye-to-center distance / 2000 per
							// pixel, so at distance 2000 a 10 pixel drag moves 10 units.
							double multi = RenderSettings.camera.eye.distanceTo3(RenderSettings.camera.center) / 2000d;
							Vec4 pa = RenderSettings.camera.center;
							Vec4 pb = RenderSettings.camera.eye;
							Vec4 pc = RenderSettings.camera.eye.add3(RenderSettings.camera.up);
							// The plane through center, eye and eye + up has a normal
							// perpendicular to both the view and up, which is the sideways pan
							// direction.
							Plane plane = Plane.fromPoints(pa, pb, pc);
							Vec4 movement = RenderSettings.camera.up.multiply3(diffY * multi).add3(
									plane.getNormal().normalize3().multiply3(diffX * multi));
							mouseDown = p;
							RenderSettings.alignView(RenderSettings.camera.eye.add3(movement),
									RenderSettings.camera.center.add3(movement), RenderSettings.camera.up);
							LayoutHelper.forceRedraw();
						}
					}
				}
				applyDriftCompensation();
				LayoutHelper.forceRedraw();
			}
		});

		// The mouse position is kept from mouse events (in fullscreen the last stored one is used).
		// Reading the canvas's screen location in display would take the AWT tree lock under
		// JOGL's toolkit lock and deadlock with any thread that changes components.
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (!fullScreenActive)
					LocationHelper.setMousePosition(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Drags also update the stored mouse position, so it is current while a button is
				// held.
				mouseMoved(e);
			}
		});

		// Inside the anonymous adapter, this names the adapter, so the canvas is captured here for
		// requestFocus.
		final LocalViewer reference = this;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (!me.isConsumed() && !LayoutHelper.isEditing()) {
					// Taking focus lets the key listener receive the movement keys after a click.
					reference.requestFocus();
					mouseDown = me.getPoint();
					mouseDown.x = (int) (mouseDown.x * (RenderSettings.getRenderScale() / RenderSettings
							.getSuperSample()));
					mouseDown.y = (int) (mouseDown.y * (RenderSettings.getRenderScale() / RenderSettings
							.getSuperSample()));
					if (SwingUtilities.isLeftMouseButton(me)) {
						if (!ViewTracker.isFPV())
							renderAxis = true;
					}
					LayoutHelper.forceRedraw();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Runs even for consumed events, so the axis cannot stay on after the button is
				// released.
				if (SwingUtilities.isLeftMouseButton(e))
					renderAxis = false;
				LayoutHelper.forceRedraw();
			}
		});

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Releases are handled whatever the view mode, so a key still held when FPV mode
				// ends still stops moving the camera.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_SHIFT:
					multiAdjust = 0.1;
					break;
				case KeyEvent.VK_W:
					forwardAdjust = 0;
					break;
				case KeyEvent.VK_A:
					rightAdjust = 0;
					break;
				case KeyEvent.VK_S:
					forwardAdjust = 0;
					break;
				case KeyEvent.VK_D:
					rightAdjust = 0;
					break;
				case KeyEvent.VK_Q:
					upAdjust = 0;
					break;
				case KeyEvent.VK_E:
					upAdjust = 0;
					break;
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Movement keys only act in FPV mode.
				if (!ViewTracker.isFPV()) {
					return;
				}
				if (!e.isConsumed()) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_W:
						forwardAdjust = 1;
						break;
					case KeyEvent.VK_A:
						rightAdjust = 1;
						break;
					case KeyEvent.VK_S:
						forwardAdjust = -1;
						break;
					case KeyEvent.VK_D:
						rightAdjust = -1;
						break;
					case KeyEvent.VK_Q:
						upAdjust = -1;
						break;
					case KeyEvent.VK_E:
						upAdjust = 1;
						break;
					}

					// Shift is sampled on each press, so key auto-repeat updates the speed while a
					// movement key is held.
					if (e.isShiftDown())
						multiAdjust = 1;
					else
						multiAdjust = 0.1;
				}
			}
		});

	}

	public DrawContextImpl getWWDrawContext() {
		return dc;
	}

	public void setGlobe(boolean globe) {
		isGlobeEnabled = globe;
	}

	/**
	 * 1 makes X the rotate-up axis and looks along Z, 2 makes Y the axis and looks along X,
	 * anything else uses Z and looks along Y. The eye is placed behind the center at the same
	 * distance: with axis 0, center at the origin and distance 10, the eye goes to (0, -10, 0).
	 * The view is only realigned when the eye is off the globe, but the rotate-up vector changes
	 * either way.
	 */
	public void setUpAxis(int axis) {
		Vec4 forward;
		switch (axis) {
		case 1:
			RenderSettings.camera.setRotateUpVector(Vec4.UNIT_X);
			forward = Vec4.UNIT_Z;
			break;
		case 2:
			RenderSettings.camera.setRotateUpVector(Vec4.UNIT_Y);
			forward = Vec4.UNIT_X;
			break;
		default:
			RenderSettings.camera.setRotateUpVector(Vec4.UNIT_Z);
			forward = Vec4.UNIT_Y;
			break;
		}
		Vec4 up = RenderSettings.camera.getRotateUpVector();
		Vec4 center = RenderSettings.camera.center;
		Vec4 eye = center.subtract3(forward.normalize3().multiply3(
				RenderSettings.camera.center.distanceTo3(RenderSettings.camera.eye)));
		if (!LocationHelper.isOnGlobe(RenderSettings.camera.eye)) {
			RenderSettings.alignView(eye, center, up);
			LayoutHelper.forceRedraw();
		}
	}

	/**
	 * Maps a pixel delta to rotations of 1.5 × 90 degrees per full canvas width or height: 100
	 * pixels on a 1000 pixel wide canvas gives 13.5 degrees. Orbit mode rotates the eye about the
	 * center, and FPV mode rotates the center about the eye.
	 */
	private void updateViewMatrix(int diffX, int diffY) {
		if (!ViewTracker.isFPV()) {
			diffX = -diffX;
			if (invertY)
				diffY = -diffY;
		} else {
			if (!invertFPVY)
				diffY = -diffY;
		}
		// right = up × forward, normalised, serves as the pitch axis.
		Vec4 right = RenderSettings.camera.up.cross3(
				RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).normalize3()).normalize3();
		// When the camera is upside down relative to the rotate-up vector, the yaw sign flips so a
		// horizontal drag turns the same way on screen.
		if (RenderSettings.camera.up.angleBetween3(RenderSettings.camera.getRotateUpVector()).degrees > 90)
			diffX = -diffX;

		Angle xRotate = Angle.fromDegrees((((double) diffX / getWidth()) * 1.5) * 90d);
		Angle yRotate = Angle.fromDegrees((((double) diffY / getHeight()) * 1.5) * 90d);
		Matrix xMatrix, yMatrix, computeMatrix;
		if (ViewTracker.isFPV()) {
			// FPV uses the negated axes, so the view turns in the direction the mouse moves
			// instead of orbiting.
			xMatrix = Matrix.fromAxisAngle(xRotate, RenderSettings.camera.getRotateUpVector().getNegative3());
			yMatrix = Matrix.fromAxisAngle(yRotate, right.getNegative3());
			computeMatrix = xMatrix.multiply(yMatrix);

			Vec4 center = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
			center = center.transformBy3(computeMatrix);
			center = center.add3(RenderSettings.camera.eye);

			// Up is rotated by the same matrix so it stays perpendicular to the new forward.
			Vec4 up = RenderSettings.camera.up.normalize3();
			up = up.transformBy3(computeMatrix);
			RenderSettings.alignView(RenderSettings.camera.eye, center, up);

			LayoutHelper.forceRedraw();
		} else {
			xMatrix = Matrix.fromAxisAngle(xRotate, RenderSettings.camera.getRotateUpVector());
			yMatrix = Matrix.fromAxisAngle(yRotate, right);
			computeMatrix = xMatrix.multiply(yMatrix);

			Vec4 eye = RenderSettings.camera.eye.subtract3(RenderSettings.camera.center);
			eye = eye.transformBy3(computeMatrix);
			eye = eye.add3(RenderSettings.camera.center);

			Vec4 up = RenderSettings.camera.up.normalize3();
			up = up.transformBy3(computeMatrix);
			RenderSettings.alignView(eye, RenderSettings.camera.center, up);

			LayoutHelper.forceRedraw();
		}
	}

	/**
	 * Rebuilds up from forward and the rotate-up vector so the camera keeps no roll. Within 10
	 * degrees of straight up or down, forward × rotate-up is near zero, so the current up ×
	 * rotate-up supplies the right vector instead. If the new up is more than 40 degrees from the
	 * old one it is negated, keeping up on the same side. Skipped while VR is enabled.
	 */
	private void applyDriftCompensation() {
		if (!vrRenderer.getEnabled()) {
			Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
			Angle angle = forward.angleBetween3(RenderSettings.camera.getRotateUpVector());
			Vec4 right;
			if (angle.degrees < 10 || angle.degrees > 170) {
				right = RenderSettings.camera.up.cross3(RenderSettings.camera.getRotateUpVector());
			} else {
				right = forward.cross3(RenderSettings.camera.getRotateUpVector());
			}
			Vec4 newUp = forward.cross3(right);
			newUp = newUp.normalize3();
			if (RenderSettings.camera.up.angleBetween3(newUp).degrees > 40) {
				newUp = newUp.getNegative3();
			}
			RenderSettings.camera.up = newUp.normalize3();
		}
	}

	@Override
	public void dispose(GLAutoDrawable glad) {

	}

	/**
	 * The far distance is at least 1000, extended to the farthest visible object's distance plus
	 * its diameter: an object 1500 away with diameter 200 gives 1700. The near distance drops to
	 * 0.1 when the eye is within any visible object's diameter. With the globe on and the eye
	 * above its surface, the far distance is replaced by the horizon distance for the greater of
	 * elevation and altitude.
	 */
	private void configMaxDistance(Camera camera) {
		maxDistance = 1000;
		minDistance = 1;
		for (DataObject obj : DBManagerHelper.getAllDataObjects(bc)) {
			if (RenderSettings.isVisible(obj)) {
				double d = obj.getLocationAsVec4().distanceTo3(camera.eye);
				maxDistance = Math.max(d + obj.getDiameter(), maxDistance);
				if (d < obj.getDiameter())
					minDistance = 0.1d;
			}
		}
		if (isGlobeEnabled && globe != null) {
			Position pos = Api.getWorldWindow().getGlobe().computePositionFromPoint(camera.eye);
			double elevation = pos.getElevation();
			double altitude = ViewUtil.computeElevationAboveSurface(dc, pos);
			if (altitude > 0)
				maxDistance = ViewUtil.computeHorizonDistance(dc.getGlobe(), Math.max(elevation, altitude));
		}
	}

	private void drawVR(GL2 gl) {
		vrGL = gl;
		// init is called every frame, and rendering runs only once the renderer reports itself
		// initialised.
		vrRenderer.init(gl);
		if (vrRenderer.getInitialised()) {
			vrRenderer.render(gl);
			// After the VR render, the default framebuffer is bound again and the mirror texture
			// is drawn at the canvas surface size.
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			gl.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
			vrRenderer.renderMirrorTexture(gl, getSurfaceWidth(), getSurfaceHeight());
		}
	}

	/**
	 * Draws one VR eye: eye 0 offsets the camera by +eyeSeparation along right and eye 1 by
	 * -eyeSeparation. The pass uses the VR texture size as viewport and a fixed near distance of
	 * 0.01, and it has no picking pass.
	 */
	@Override
	public void drawScene(int eyeIndex) {
		Camera pCam = RenderSettings.getCurrentCamera();
		Vec4 right = pCam.up.cross3(pCam.center.subtract3(pCam.eye)).normalize3();
		if (eyeIndex == 0)
			right = right.multiply3(vrRenderer.getEyeSeparation());
		if (eyeIndex == 1)
			right = right.multiply3(-vrRenderer.getEyeSeparation());

		configMaxDistance(pCam);

		int[] size = vrRenderer.getTextureSize();
		RenderSettings.configureRenderPass(right, new int[] { 0, 0, size[0], size[1] }, this, 0.01, maxDistance, false);

		renderBackground(vrGL);
		renderOverlays(vrGL);
	}

	/**
	 * Sizes the texture to the current viewport, draws into it and resolves it. The background is
	 * skipped while picking. Resolving comes after unbinding, so it sees the finished frame.
	 */
	private void draw(BeltezaRenderToTexture vrt, GL2 gl) {
		vrt.initialiseRender(gl, RenderSettings.viewport[2], RenderSettings.viewport[3]);
		vrt.bindRenderTexture(gl);
		gl.glViewport(RenderSettings.viewport[0], RenderSettings.viewport[1], RenderSettings.viewport[2],
				RenderSettings.viewport[3]);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		if (!picking)
			renderBackground(gl);
		renderOverlays(gl);
		vrt.unBindRenderTexture(gl);
		vrt.resolveTexture(gl);
	}

	@Override
	public void setFullscreenActive(boolean active) {
		fullScreenActive = active;
	}

	/**
	 * Shows an image in one window titled Buffer: the first call creates and sizes it, later calls
	 * only swap the icon.
	 */
	private static void displayImage(BufferedImage image) {
		if (frame == null) {
			frame = new JFrame();
			frame.setTitle("Buffer");
			frame.setSize(image.getWidth(), image.getHeight());
			label = new JLabel();
			label.setIcon(new ImageIcon(image));
			frame.getContentPane().add(label, BorderLayout.CENTER);
			frame.setLocationRelativeTo(null);
			frame.pack();
			frame.setVisible(true);
		} else
			label.setIcon(new ImageIcon(image));
	}

	public void setCursor(Cursor cursor) {
		// In quad stereo mode the system cursor becomes a transparent 1x1 image, and display draws
		// a 3D cursor in each eye instead.
		if (StereoHelper.isQuadMode())
			super.setCursor(getToolkit().createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
					new Point(), null));
		else
			super.setCursor(cursor);
	}

	/**
	 * Shadows, when enabled, are generated into the main texture from the shadow texture, which is
	 * then resolved again. Frame effects run on the previous and main textures, the result is
	 * drawn at the surface size, and a frame is captured. Called per eye in quad mode, otherwise
	 * once after the eye loop.
	 */
	private void compileTextures(GL2 gl) {
		if (RenderSettings.isShadowsEnabled()) {
			BeltezaShadowRenderer.generateShadows(gl, shadowrttSupport, rttSupport);
			rttSupport.resolveTexture(gl);
		}
		BeltezaFXRenderer.processFrames(gl, previousrttSupport, rttSupport);

		rttSupport.renderTexture(gl, getSurfaceWidth(), getSurfaceHeight(), 0);

		rttSupport.captureImageFrame(gl);
	}

	/**
	 * Main 3D render method 
	 */
	public void display(GLAutoDrawable glad) {
		long start = System.currentTimeMillis();
		// Nothing is drawn while the canvas is not showing.
		if (isShowing()) {
			if (scales[0] == -1) {
				ScalableSurface ss = (ScalableSurface) RenderSettings.getRenderingComponent();
				ss.getCurrentSurfaceScale(scales);
				RenderSettings.setRenderScales(scales);
			}
			// The surface size is the target unless setupFrame has set a positive override.
			targetSize.width = getSurfaceWidth();
			targetSize.height = getSurfaceHeight();
			if (altWidth > 0 && altHeight > 0) {
				targetSize.width = altWidth;
				targetSize.height = altHeight;
			}
			offScreenSize.width = (int) (targetSize.width * RenderSettings.getSuperSample());
			offScreenSize.height = (int) (targetSize.height * RenderSettings.getSuperSample());
			// Applies held movement keys once per frame: movement = rotateUp × up + forward ×
			// forward + right × right, each times multiAdjust and navSpeed. Eye and center shift
			// together, so the view direction is unchanged. Vertical movement follows the
			// rotate-up axis, not the camera's pitch.
			Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).normalize3();
			Vec4 right = RenderSettings.camera.up.cross3(forward).normalize3();
			Vec4 up = RenderSettings.camera.getRotateUpVector().normalize3()
					.multiply3((upAdjust * multiAdjust * RenderSettings.navSpeed));
			Vec4 movement = up.add3(forward.multiply3((forwardAdjust * multiAdjust * RenderSettings.navSpeed))).add3(
					right.multiply3((rightAdjust * multiAdjust * RenderSettings.navSpeed)));
			if (movement.getLength3() != 0)
				RenderSettings.alignView(RenderSettings.camera.eye.add3(movement),
						RenderSettings.camera.center.add3(movement), RenderSettings.camera.up);

			RenderSettings.beginRender();
			GL2 gl = glad.getGL().getGL2();

			// The VR path replaces all normal passes for this frame.
			if (vrRenderer != null && vrRenderer.getEnabled()) {
				drawVR(gl);
			} else { //normal 3D / 2D render
				final Camera pCam = RenderSettings.camera;
				configMaxDistance(pCam);
				LayoutHelper.updateMapComponent(pCam.eye);
				// Stereo draws two eyes, otherwise one.
				int loopCount = 1;
				if (StereoHelper.isEnabled())
					loopCount = 2;
				Vec4 eyeOffset = Vec4.ZERO;
				Vec4 cursorPosition = Vec4.ZERO;
				Vec4 eyePoint = pCam.eye;
				for (int i = 0; i < loopCount; i++) {
					int[] viewArea = new int[] { 0, 0, offScreenSize.width, offScreenSize.height };
					if (StereoHelper.isEnabled()) {
						// The offset is half the stereo eye offset along (eye - center) × up,
						// negated for the second eye. renderOverlays repeats this calculation from
						// isLeftEye, so setLeftEye must be called before that eye's passes.
						eyeOffset = pCam.eye.subtract3(pCam.center).normalize3().cross3(pCam.up).normalize3()
								.multiply3(StereoHelper.getEyeOffset() / 2d);
						if (i == 1)
							eyeOffset = eyeOffset.getNegative3();
						eyePoint = pCam.eye.add3(eyeOffset);
						StereoHelper.setLeftEye(i == 0);
					}
					// The shadow pass draws into a square SHADOW_TEX_SIZE viewport with colour
					// writes off, so only depth is written. The viewport is then restored to the
					// off-screen size for the next passes.
					if (RenderSettings.isShadowsEnabled()) //shadow mask creation
					{
						RenderSettings.shadowPass = true;
						viewArea[2] = RenderSettings.SHADOW_TEX_SIZE;
						viewArea[3] = RenderSettings.SHADOW_TEX_SIZE;
						RenderSettings.configureRenderPass(eyeOffset, viewArea, this, minDistance, maxDistance, ortho);
						gl.glColorMask(false, false, false, false);
						draw(shadowrttSupport, gl);
						gl.glColorMask(true, true, true, true);
						RenderSettings.shadowPass = false;
						viewArea[2] = offScreenSize.width;
						viewArea[3] = offScreenSize.height;
					}
					RenderSettings.configureRenderPass(eyeOffset, viewArea, this, minDistance, maxDistance, ortho);
					// The picking pass runs on the first eye only, never while capturing an image
					// or while video is enabled. It draws into the main texture and reads the
					// cursor there before the visible pass overwrites it.
					if (!RenderSettings.captureImage && !VideoSettings.enabled && i == 0) { // offscreen picking pass
						picking = true;
						BeltezaPickUtil.startPicking();
						draw(rttSupport, gl);
						processCursorPosition(gl, true);
						BeltezaPickUtil.endPicking();
						picking = false;
					}
					draw(rttSupport, gl);
					// The cursor is read after the first eye's visible pass, and the second eye
					// reuses that position for its 3D cursor.
					if (i == 0) {
						processCursorPosition(gl, false);
						cursorPosition = LocationHelper.getCursorPositionAsVector();
					}
					if (StereoHelper.isQuadMode()) {
						compileTextures(gl);
						render3Dcursor(eyePoint, cursorPosition, gl);
					}
				}
				if (!StereoHelper.isQuadMode()) {
					compileTextures(gl);
				}
			}
		}
		// Frame rate is 1000 divided by the elapsed milliseconds, with at least 1 ms assumed: a 20
		// ms frame gives 50.
		long end = System.currentTimeMillis();
		long FPS = 1000 / Math.max(end - start, 1L);
	}

	/**
	 * Draws the quad-mode cursor as axes and a translucent green sphere at the cursor point,
	 * scaled with distance: size = distance / 100, at least 0.01, so 50 units away gives radius
	 * 0.5 and axis length 2.5. Positions are taken relative to the eye point, as in
	 * renderOverlays.
	 */
	private void render3Dcursor(Vec4 eyePoint, Vec4 position, GL2 gl) {
		if (quadric == null)
			quadric = glu.gluNewQuadric();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixd(RenderSettings.getProjectionMatrix(), 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixd(RenderSettings.getModelViewMatrix(true), 0);
		Vec4 center = position.subtract3(eyePoint);
		float distance = (float) position.distanceTo3(eyePoint);
		float size = Math.max(distance / 100f, 0.01f);
		gl.glEnable(GL.GL_BLEND);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glPushMatrix();
		gl.glTranslated(center.x, center.y, center.z);
		GLUtil.renderAxis(gl, size * 5f, 2f, false);
		Vec4 up = RenderSettings.getCurrentCamera().getRotateUpVector();
		// The axis is drawn again after 180 degree turns about up and then about X, so arms point
		// along both directions of each axis.
		gl.glRotated(180d, up.x, up.y, up.z);
		GLUtil.renderAxis(gl, size * 5f, 2f, false);
		gl.glRotated(180d, 1d, 0d, 0d);
		GLUtil.renderAxis(gl, size * 5f, 2f, false);
		gl.glColor4f(0f, 1f, 0f, 0.5f);
		glu.gluSphere(quadric, size, 50, 50);
		gl.glPopMatrix();
		gl.glDisable(GL.GL_BLEND);
	}

	/**
	 * Does nothing during a shadow pass. Layers draw only when the eye is on the globe, but both
	 * ordered-renderable queues are drained every call. The context, view position, exaggeration,
	 * reference center and field of view are set each frame before the view matrix is computed.
	 */
	private void renderGlobe(GL2 gl) {
		if (!RenderSettings.shadowPass) {
			final Camera pCam = RenderSettings.camera;
			if (LocationHelper.isOnGlobe(pCam.eye)) {
				glc.initialize(gl.getContext());
				dc.initialize(gl.getContext());
				dc.setGLContext(gl.getContext());
				dc.getView().setEyePosition(dc.getGlobe().computePositionFromPoint(pCam.eye));
				dc.setVerticalExaggeration(RenderSettings.verticalExaggeration);
				dc.getView().setReferenceCenter(dc, pCam.center);
				dc.getView().setFieldOfView(Angle.fromDegrees(Camera.fov));
				bfv.setViewMatrix(dc);
				// Terrain is tessellated only when the draw context holds no surface geometry.
				if (dc.getSurfaceGeometry() == null) {
					if (dc.getModel() != null && dc.getModel().getGlobe() != null) {
						SectorGeometryList sgl = dc.getModel().getGlobe().tessellate(dc);
						dc.setSurfaceGeometry(sgl);
						dc.setVisibleSector(sgl.getSector());
					}

					if (dc.getSurfaceGeometry() == null) {
						Logging.logger().warning("generic.NoSurfaceGeometry");
						dc.setPerFrameStatistic("gov.nasa.worldwind.perfstat.TerrainTileCount", "Terrain Tiles", 0);
					}
					dc.setPerFrameStatistic("gov.nasa.worldwind.perfstat.TerrainTileCount", "Terrain Tiles", dc
							.getSurfaceGeometry().size());
				}

				// Any enabled clip box makes a layer draw once per enabled box, clipped by that
				// box's six planes. A clip-safe layer or one of the listed types draws unclipped
				// instead. Picking is disabled on each layer before preRender.
				for (Layer layer : dc.getModel().getLayers()) {
					if (layer != null) {
						dc.setCurrentLayer(layer);
						boolean render = true;
						// Any enabled clip box stops globe layers from rendering normally.
						// Clip-safe Belteza layers and the listed imagery, sky and decoration
						// layers are exempt.
						RenderSettings.activeClipbox = null;
						for (ClipBox box : RenderSettings.getClipBoxes()) {
							if (box.isEnabled())
								render = false;
						}

						if (layer instanceof BeltezaRenderLayer) {
							BeltezaRenderLayer vrl = (BeltezaRenderLayer) layer;
							if (vrl.isClipSafe())
								render = true;
						}

						if (render
								|| layer instanceof TiledImageLayer //map imagery 
								|| layer instanceof SkyColorLayer //sky
								|| layer instanceof SkyGradientLayer //sky
								|| layer instanceof StarsLayer //sky
								|| layer instanceof CompassLayer //compass
								|| layer instanceof WorldMapLayer //world map
								|| layer instanceof ScalebarLayer //scale bar
								|| layer instanceof AbstractAirspaceEditor //airspace editor
								|| layer instanceof MercatorTiledImageLayer || layer instanceof PlaceNameLayer
								|| layer instanceof BMNGOneImage || layer instanceof BMNGWMSLayer) {
							dc.setPreRenderMode(true);
							layer.setPickEnabled(false);
							layer.preRender(dc);
							dc.setPreRenderMode(false);
							layer.render(dc);
						} else {
							//clip box render support code START						    
							for (int i = 0; i < RenderSettings.getClipBoxes().size(); i++) {
								ClipBox box = RenderSettings.getClipBoxes().get(i);
								if (box.isEnabled()) {
									RenderSettings.activeClipbox = box;
									gl.glMatrixMode(GL2.GL_MODELVIEW);
									gl.glPushMatrix();
									// Only the rotation of the current model-view is kept while
									// the planes are set, because glClipPlane transforms each
									// plane by the inverse of the model-view in force at that
									// call. The pop restores the full matrix before the layer
									// draws.
									double[] curmat = new double[16];
									gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, curmat, 0);
									curmat[12] = 0;
									curmat[13] = 0;
									curmat[14] = 0;
									gl.glLoadMatrixd(curmat, 0);

									// create the six clip planes
									gl.glClipPlane(GL2.GL_CLIP_PLANE0, box.getPlaneEquation(0), 0);
									gl.glClipPlane(GL2.GL_CLIP_PLANE1, box.getPlaneEquation(1), 0);
									gl.glClipPlane(GL2.GL_CLIP_PLANE2, box.getPlaneEquation(2), 0);
									gl.glClipPlane(GL2.GL_CLIP_PLANE3, box.getPlaneEquation(3), 0);
									gl.glClipPlane(GL2.GL_CLIP_PLANE4, box.getPlaneEquation(4), 0);
									gl.glClipPlane(GL2.GL_CLIP_PLANE5, box.getPlaneEquation(5), 0);
									// enable them
									gl.glEnable(GL2.GL_CLIP_PLANE0);
									gl.glEnable(GL2.GL_CLIP_PLANE1);
									gl.glEnable(GL2.GL_CLIP_PLANE2);
									gl.glEnable(GL2.GL_CLIP_PLANE3);
									gl.glEnable(GL2.GL_CLIP_PLANE4);
									gl.glEnable(GL2.GL_CLIP_PLANE5);
									gl.glPopMatrix();
									dc.setPreRenderMode(true);
									layer.setPickEnabled(false);
									layer.preRender(dc);
									dc.setPreRenderMode(false);
									layer.render(dc);
									gl.glDisable(GL2.GL_CLIP_PLANE0);
									gl.glDisable(GL2.GL_CLIP_PLANE1);
									gl.glDisable(GL2.GL_CLIP_PLANE2);
									gl.glDisable(GL2.GL_CLIP_PLANE3);
									gl.glDisable(GL2.GL_CLIP_PLANE4);
									gl.glDisable(GL2.GL_CLIP_PLANE5);
								}
							}
							//clip box render support code END
						}
					}
				}
				dc.setCurrentLayer(null);
			}
			// Surface renderables are drained first, then the other ordered renderables after the
			// clutter filter. Each render is wrapped so one failing renderable is logged and the
			// rest still draw.
			dc.setOrderedRenderingMode(true);
			while (dc.getOrderedSurfaceRenderables().peek() != null) {
				try {
					((OrderedRenderable) dc.getOrderedSurfaceRenderables().poll()).render(dc);
				} catch (Exception e) {
					Logging.logger().log(Level.WARNING,
							Logging.getMessage("BasicSceneController.ExceptionDuringRendering"), e);
				}
			}
			dc.setOrderedRenderingMode(false);
			dc.setOrderedRenderingMode(true);
			dc.applyClutterFilter();
			while (dc.peekOrderedRenderables() != null) {
				try {
					OrderedRenderable or = dc.pollOrderedRenderables();
					// An ordered renderable draws unclipped when no clip box is enabled or when it
					// lies within 1 unit of the eye. Otherwise it draws once per enabled box,
					// clipped as the layers above are.
					boolean render = true;
					for (ClipBox box : RenderSettings.getClipBoxes()) {
						if (box.isEnabled())
							render = false;
					}
					for (int i = 0; i < RenderSettings.getClipBoxes().size(); i++) {
						ClipBox box = RenderSettings.getClipBoxes().get(i);
						if (box.isEnabled()) {
							if (or.getDistanceFromEye() <= 1)
								render = true; //renderables this close to the eye bypass the clip boxes
							else if (or instanceof Locatable) {
								if (!render) {
								}
							}

							if (render)
								break;
						}
					}

					if (render)
						or.render(dc);
					else {
						for (int i = 0; i < RenderSettings.getClipBoxes().size(); i++) {
							ClipBox box = RenderSettings.getClipBoxes().get(i);
							if (box.isEnabled()) {
								gl.glMatrixMode(GL2.GL_MODELVIEW);
								gl.glPushMatrix();
								double[] curmat = new double[16];
								gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, curmat, 0);
								curmat[12] = 0;
								curmat[13] = 0;
								curmat[14] = 0;
								gl.glLoadMatrixd(curmat, 0);

								// create the six clip planes
								gl.glClipPlane(GL2.GL_CLIP_PLANE0, box.getPlaneEquation(0), 0);
								gl.glClipPlane(GL2.GL_CLIP_PLANE1, box.getPlaneEquation(1), 0);
								gl.glClipPlane(GL2.GL_CLIP_PLANE2, box.getPlaneEquation(2), 0);
								gl.glClipPlane(GL2.GL_CLIP_PLANE3, box.getPlaneEquation(3), 0);
								gl.glClipPlane(GL2.GL_CLIP_PLANE4, box.getPlaneEquation(4), 0);
								gl.glClipPlane(GL2.GL_CLIP_PLANE5, box.getPlaneEquation(5), 0);

								// enable them
								gl.glEnable(GL2.GL_CLIP_PLANE0);
								gl.glEnable(GL2.GL_CLIP_PLANE1);
								gl.glEnable(GL2.GL_CLIP_PLANE2);
								gl.glEnable(GL2.GL_CLIP_PLANE3);
								gl.glEnable(GL2.GL_CLIP_PLANE4);
								gl.glEnable(GL2.GL_CLIP_PLANE5);
								gl.glPopMatrix();
								or.render(dc);
								gl.glDisable(GL2.GL_CLIP_PLANE0);
								gl.glDisable(GL2.GL_CLIP_PLANE1);
								gl.glDisable(GL2.GL_CLIP_PLANE2);
								gl.glDisable(GL2.GL_CLIP_PLANE3);
								gl.glDisable(GL2.GL_CLIP_PLANE4);
								gl.glDisable(GL2.GL_CLIP_PLANE5);
							}
						}
					}
				} catch (Exception e) {
					Logging.logger().log(Level.WARNING,
							Logging.getMessage("BasicSceneController.ExceptionDuringRendering"), e);
				}
			}
			dc.setOrderedRenderingMode(false);
		}
	}

	/**
	 * With clip boxes active and a layer that is not clip-safe, the layer draws once per enabled
	 * box, each time clipped by that box's planes only: two enabled boxes mean two draws.
	 * activeClipbox is left set to the last enabled box.
	 */
	private void renderLayer(GL2 gl, Vec4 eye, BeltezaRenderLayer l, boolean checkClipBox) {
		if (checkClipBox && !l.isClipSafe()) {
			for (int i = 0; i < RenderSettings.getClipBoxes().size(); i++) {
				ClipBox box = RenderSettings.getClipBoxes().get(i);
				if (box.isEnabled()) {
					RenderSettings.activeClipbox = box;
					gl.glMatrixMode(GL2.GL_MODELVIEW);
					gl.glPushMatrix();
					double[] curmat = new double[16];
					gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, curmat, 0);
					curmat[12] = 0;
					curmat[13] = 0;
					curmat[14] = 0;
					gl.glLoadMatrixd(curmat, 0);

					// create the six clip planes
					gl.glClipPlane(GL2.GL_CLIP_PLANE0, box.getPlaneEquation(0), 0);
					gl.glClipPlane(GL2.GL_CLIP_PLANE1, box.getPlaneEquation(1), 0);
					gl.glClipPlane(GL2.GL_CLIP_PLANE2, box.getPlaneEquation(2), 0);
					gl.glClipPlane(GL2.GL_CLIP_PLANE3, box.getPlaneEquation(3), 0);
					gl.glClipPlane(GL2.GL_CLIP_PLANE4, box.getPlaneEquation(4), 0);
					gl.glClipPlane(GL2.GL_CLIP_PLANE5, box.getPlaneEquation(5), 0);
					// enable them
					gl.glEnable(GL2.GL_CLIP_PLANE0);
					gl.glEnable(GL2.GL_CLIP_PLANE1);
					gl.glEnable(GL2.GL_CLIP_PLANE2);
					gl.glEnable(GL2.GL_CLIP_PLANE3);
					gl.glEnable(GL2.GL_CLIP_PLANE4);
					gl.glEnable(GL2.GL_CLIP_PLANE5);
					gl.glPopMatrix();
					l.render(gl, eye, picking);
					gl.glDisable(GL2.GL_CLIP_PLANE0);
					gl.glDisable(GL2.GL_CLIP_PLANE1);
					gl.glDisable(GL2.GL_CLIP_PLANE2);
					gl.glDisable(GL2.GL_CLIP_PLANE3);
					gl.glDisable(GL2.GL_CLIP_PLANE4);
					gl.glDisable(GL2.GL_CLIP_PLANE5);
				}
			}
		} else {
			l.render(gl, eye, picking);
		}
	}

	private void renderOverlays(GL2 gl) {
		Camera pCam = RenderSettings.getCurrentCamera();
		// Clearing the snap point at the start of a picking pass lets that pass set it afresh.
		if (picking)
			LocationHelper.setSnapPoint(null);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixd(RenderSettings.getProjectionMatrix(), 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixd(RenderSettings.getModelViewMatrix(true), 0);

		// The globe sets its own matrices, so the projection and model-view are loaded again after
		// it.
		if (isGlobeEnabled) {
			renderGlobe(gl);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadMatrixd(RenderSettings.getProjectionMatrix(), 0);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glLoadMatrixd(RenderSettings.getModelViewMatrix(true), 0);
		}

		boolean checkClipBox = false;
		for (ClipBox box : RenderSettings.getClipBoxes()) {
			if (box.isEnabled())
				checkClipBox = true;
		}

		if (vrRenderer != null && vrRenderer.getEnabled())
			vrRenderer.renderTarget(vrGL);

		RenderSettings.activeClipbox = null;
		Vec4 eye = pCam.eye;
		// A shadow pass renders from the light's shadow eye. Stereo adds the same half-offset that
		// display uses, with its sign taken from isLeftEye.
		if (RenderSettings.shadowPass) {
			eye = RenderSettings.lightCamera.shadowEye;
		}
		if (StereoHelper.isEnabled()) {
			Vec4 eyeOffset = pCam.eye.subtract3(pCam.center).normalize3().cross3(pCam.up).normalize3()
					.multiply3(StereoHelper.getEyeOffset() / 2d);
			if (!StereoHelper.isLeftEye())
				eyeOffset = eyeOffset.getNegative3();
			eye = eye.add3(eyeOffset);
		}
		// Two passes: render-first layers, then the rest, each keeping list order.
		for (int t = 0; t < RenderSettings.getRenderLayers().size(); t++) {
			BeltezaRenderLayer l = RenderSettings.getRenderLayers().get(t);
			if (l.isRenderFirst())
				renderLayer(gl, eye, l, checkClipBox);
		}

		for (int t = 0; t < RenderSettings.getRenderLayers().size(); t++) {
			BeltezaRenderLayer l = RenderSettings.getRenderLayers().get(t);
			if (!l.isRenderFirst())
				renderLayer(gl, eye, l, checkClipBox);
		}
		if (vrRenderer != null && vrRenderer.getEnabled())
			vrRenderer.renderHandControllers(vrGL);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixd(RenderSettings.getModelViewMatrix(true), 0);
		// The model-view is eye-relative, so translating by center - eye puts the axis at the
		// orbit center. Depth writes are off so the axis hides nothing, and its length is a
		// quarter of the eye distance: 40 gives 10.
		Vec4 diff = pCam.center.subtract3(pCam.eye);
		gl.glTranslated(diff.x, diff.y, diff.z);
		gl.glDepthMask(false);
		if (renderAxis && !picking)
			GLUtil.renderAxis(gl, (float) (pCam.eye.distanceTo3(pCam.center) / 4d), 1f, true);
		gl.glDepthMask(true);
	}

	/**
	 * No-op until a mouse position has been stored. It reads the main texture's framebuffer; the
	 * colour-pass flag is true only for the picking pass.
	 */
	private void processCursorPosition(GL2 gl, boolean colourPass) {
		Point mouseScreenPoint = LocationHelper.getMousePosition();
		if (mouseScreenPoint != null) {
			LocationHelper.process(gl, mouseScreenPoint, rttSupport.rtt_fbo_win, colourPass);
		}
	}

	/**
	 * Draws a vertical gradient over the whole viewport, skipped when vector mode is on. The ortho
	 * range runs y from 1 at the bottom to 0 at the top, so the first two vertices take the clear
	 * colour and the bottom two the bottom colour. Depth writes stay off so the scene draws over
	 * it, and the colour is reset to white afterwards.
	 */
	private void renderBackground(GL2 inGL) {
		if (!RenderSettings.vectorEnabled) {
			Color clearColourBottom = SystemSettings.getClearColorBottom();
			Color clearColour = SystemSettings.getClearColor();
			inGL.glDepthMask(false);
			inGL.glMatrixMode(GL2.GL_PROJECTION);
			inGL.glPushMatrix();
			inGL.glLoadIdentity();
			inGL.glOrtho(0d, 1d, 1d, 0d, -1d, 1d);
			inGL.glMatrixMode(GL2.GL_MODELVIEW);
			inGL.glPushMatrix();
			inGL.glLoadIdentity();
			inGL.glBegin(GL2.GL_QUADS);
			inGL.glColor4f(clearColour.getRed() / 255f, clearColour.getGreen() / 255f, clearColour.getBlue() / 255f,
					clearColour.getAlpha() / 255f);
			inGL.glVertex2f(0, 0);
			inGL.glVertex2f(1, 0);
			inGL.glColor4f(clearColourBottom.getRed() / 255f, clearColourBottom.getGreen() / 255f, clearColourBottom
					.getBlue() / 255f, clearColourBottom.getAlpha() / 255f);
			inGL.glVertex2f(1, 1);
			inGL.glVertex2f(0, 1);
			inGL.glEnd();
			inGL.glPopMatrix();
			inGL.glMatrixMode(GL2.GL_PROJECTION);
			inGL.glPopMatrix();
			inGL.glMatrixMode(GL2.GL_MODELVIEW);
			inGL.glDepthMask(true);
			inGL.glColor4f(1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Nothing is needed here: display reads the surface size each frame.
	 */
	@Override
	public void reshape(GLAutoDrawable glad, int x, int y, int w, int h) {
	}

	@Override
	public void setupFrame(int width, int height) {
		// Zero or negative values clear the override, since display requires both to be positive.
		altWidth = width;
		altHeight = height;
	}

	@Override
	public BufferedImage grabFrame(boolean rgb) {
		// Frames come from the main texture, which holds the last composited visible pass.
		return rttSupport.grabFrame(rgb);
	}

	@Override
	public void setOrthoMode(boolean orthoMode) {
		ortho = orthoMode;
	}

	@Override
	public void invertY(boolean invert) {
		invertY = invert;
	}

	@Override
	public void invertWheel(boolean invert) {
		invertWheel = invert;
	}

	@Override
	public void invertFPVY(boolean invert) {
		invertFPVY = invert;
	}

	@Override
	public void init(GLAutoDrawable glad) {
		// Multisampling is enabled, and sRGB conversion is disabled for framebuffer writes. Depth
		// testing is on: the passes that switch it off turn it back on when they finish.
		glad.getGL().glEnable(GL.GL_DEPTH_TEST);
		glad.getGL().glEnable(GL.GL_MULTISAMPLE);
		glad.getGL().glDisable(GL.GL_FRAMEBUFFER_SRGB);
	}
}
