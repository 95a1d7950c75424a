/*
 * Starts an OSGi framework found through ServiceLoader, then builds and docks a LocalViewer in a
 * visible 800 x 600 frame. It adds a render layer that draws a red quad and aims the camera
 * straight down from 60 units. Each test then grabs frames and checks chosen pixels against values
 * worked out from that set-up. The viewer, frame and layer are built once and shared by all tests
 * and by other tests that call start. Each test switches back any clip box or effect flag it turns
 * on.
 */
package com.belteza.api.rendering.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.belteza.api.rendering.BeltezaFXRenderer;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

/**
 * The viewer made and docked as the start does, showing a red 20 x 20 square in the plane z = 0
 * seen from 60 above: grabbed frames, a clip box cutting the square and an effect.
 */
public class LocalViewerTest {
	private static LocalViewer viewer;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Bundle storage lives under the user's home and is wiped when this framework is first
		// initialised.
		config.put(Constants.FRAMEWORK_STORAGE, System.getProperty("user.home") + "/viewer-bundles");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The first FrameworkFactory on the class path is used; next() throws if there is none.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		JFrame frame = new JFrame();
		// The frame is registered under the JFrame class name so code given the context can look
		// it up.
		context.registerService(JFrame.class.getName(), frame, null);
		// UI set-up runs on the event thread, and invokeAndWait returns only once the frame is
		// visible, so the viewer exists before the layer and camera are set.
		SwingUtilities.invokeAndWait(() -> {
			LayoutHelper.initUserInterface(context);
			viewer = new LocalViewer(context);
			RenderSettings.registerComponent(viewer);
			LayoutHelper.addRenderingComponent(viewer, "LocalViewer");
			LayoutHelper.layoutComponents();
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		RenderSettings.addRenderLayer(new BeltezaRenderLayer(BeltezaRenderLayer.OBJECT, false, false) {
			@Override
			public void render(GL2 gl, Vec4 eye, boolean picking) {
				gl.glColor3f(1, 0, 0);
				gl.glBegin(GL2.GL_QUADS);
				// Vertices are given minus the eye, so the layer draws eye-relative. With the eye
				// at (0, 0, 60), every corner has z = -60 and x, y from -10 to 10.
				gl.glVertex3d(-10 - eye.x, -10 - eye.y, -eye.z);
				gl.glVertex3d(10 - eye.x, -10 - eye.y, -eye.z);
				gl.glVertex3d(10 - eye.x, 10 - eye.y, -eye.z);
				gl.glVertex3d(-10 - eye.x, 10 - eye.y, -eye.z);
				gl.glEnd();
			}
		});
		// Eye on the z axis looking at the origin with y up, so the square fills the middle of the
		// frame and the corners show background.
		RenderSettings.camera.eye = new Vec4(0, 0, 60);
		RenderSettings.camera.center = Vec4.ZERO;
		RenderSettings.camera.up = Vec4.UNIT_Y;
	}

	@Test(timeout = 60000)
	public void grabsTheColourAndTheDepthOfTheView() {
		BufferedImage colour = viewer.grabFrame(true);
		BufferedImage depth = viewer.grabFrame(false);
		int w = colour.getWidth(), h = colour.getHeight();
		// The middle pixel falls inside the square and must be pure red; pixel (0, 0) lies outside
		// it.
		assertEquals(0xFF0000, colour.getRGB(w / 2, h / 2) & 0xFFFFFF);
		assertNotEquals(0xFF0000, colour.getRGB(0, 0) & 0xFFFFFF);
		// near 1 and far 1000 (no data objects): depth 1000 / 999 * (1 - 1 / 60)
		assertEquals(1000 / 999d * (1 - 1 / 60d), (depth.getRGB(w / 2, h / 2) & 0xFFFFFF) / (double) 0xFFFFFF, 1e-4);
		// A corner where nothing is drawn keeps the cleared depth, read back as all 24 bits set.
		assertEquals(0xFFFFFF, depth.getRGB(0, 0) & 0xFFFFFF);
	}

	@Test(timeout = 60000)
	public void clipBoxCutsTheLayer() {
		// A box of size 5 spans 10 x 10 x 2.5 around x = 8, so it keeps x from 3 to 13 of the
		// square and cuts away the centre at x = 0.
		ClipBox box = new ClipBox(5, new Vec4(8, 0, 0), Quaternion.IDENTITY);
		RenderSettings.addClipBox(box);
		BufferedImage cut = viewer.grabFrame(true);
		RenderSettings.removeClipBox(box);
		// Projected window y counts from the bottom, so it is flipped to image rows with height -
		// 1 - y.
		Vec4 inside = LocationHelper.project(new Vec4(8, 0, 0));
		assertEquals(0xFF0000, cut.getRGB((int) inside.x, cut.getHeight() - 1 - (int) inside.y) & 0xFFFFFF);
		assertNotEquals(0xFF0000, cut.getRGB(cut.getWidth() / 2, cut.getHeight() / 2) & 0xFFFFFF);
	}

	@Test(timeout = 60000)
	public void vignetteDarkensTheCorners() {
		BufferedImage plain = viewer.grabFrame(true);
		// Each effect flag is switched off right after its frame, so later grabs and tests see the
		// plain image.
		BeltezaFXRenderer.enableVignette = true;
		BufferedImage vignette = viewer.grabFrame(true);
		BeltezaFXRenderer.enableVignette = false;
		// Blue channel of a background pixel 2 in from the left and 3 up from the bottom; the
		// vignette must bring it below a quarter of its plain value.
		int before = plain.getRGB(2, plain.getHeight() - 3) & 0xFF, after = vignette.getRGB(2, vignette.getHeight() - 3) & 0xFF;
		assertTrue(before + " -> " + after, after < before / 4);
	}

	@Test(timeout = 60000)
	public void acesOrSrgbAloneRunsTheEffectsPass() {
		BufferedImage plain = viewer.grabFrame(true);
		// ACES and sRGB are each enabled alone for one grab apiece, so either flag by itself must
		// change the output.
		BeltezaFXRenderer.enableACES = true;
		BufferedImage aces = viewer.grabFrame(true);
		BeltezaFXRenderer.enableACES = false;
		BeltezaFXRenderer.enableSRGB = true;
		BufferedImage srgb = viewer.grabFrame(true);
		BeltezaFXRenderer.enableSRGB = false;
		int w = plain.getWidth(), h = plain.getHeight();
		// ACES maps full red to 2.54 / 3.16 of full
		assertEquals(255 * 2.54 / 3.16, aces.getRGB(w / 2, h / 2) >> 16 & 0xFF, 2);
		// The corner's blue channel scaled to 0..1. sRGB must give about 255 times its 1/2.2
		// power, e.g. 0.5 becomes about 0.73, within 3 steps.
		double grey = (plain.getRGB(2, h - 3) & 0xFF) / 255d;
		assertEquals(255 * Math.pow(grey, 1 / 2.2), srgb.getRGB(2, h - 3) & 0xFF, 3);
	}
}
