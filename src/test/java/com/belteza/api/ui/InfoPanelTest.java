/*
 * Starts the whole program through ApiStartTest under a German locale with measurement mode set to
 * false. It then collects the info panel's text fields and drives them and the viewer on the event
 * thread. The look helper puts the camera above a fixed ground point and forces a redraw, after
 * which the fields show the eye. The tests press Enter in a field, switch coordinate systems, move
 * the field-of-view slider and double-click the middle of the viewer. All tests share the one
 * started program, so the camera and coordinate system carry over from one test to the next.
 */
package com.belteza.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.belteza.api.Api;
import com.belteza.api.ApiStartTest;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.input.InputSettingsTest;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Globe;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The info panel under the viewer shows the eye in the chosen coordinate system and unit, and
 * Enter there moves the camera to what the fields hold; the program runs in a German locale and
 * with feet as the unit. Also the viewer's position layer, whose marker follows a double click.
 */
public class InfoPanelTest {
	private static List<JTextField> fields;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the program starts, so anything it formats at start-up already sees this
		// locale.
		Locale.setDefault(Locale.GERMANY);
		new ApiStartTest().startOpensTheMainWindowWithItsMenusAndTools();
		SystemSettings.setMeasurementMode(false);
		// The fields come in the panel's added order; indices 0 to 2 are read as the three eye
		// coordinates.
		fields = InputSettingsTest.find(InfoPanel.getInstance(), JTextField.class);
	}

	/** Puts the eye that high above lon 15, lat 45.15 looking down, and draws a frame. */
	private static Vec4 look(double height) throws Exception {
		Globe globe = Api.getWorldWindow().getGlobe();
		// The eye stands height above lat 45.15, lon 15 and looks at the ground point below it,
		// with y given as up.
		Vec4 eye = globe.computePointFromPosition(Position.fromDegrees(45.15, 15, height));
		RenderSettings.alignView(eye, globe.computePointFromPosition(Position.fromDegrees(45.15, 15, 0)), Vec4.UNIT_Y);
		LayoutHelper.forceRedrawNow();
		// The empty task waits until events queued by the redraw have run, so the caller reads
		// updated fields.
		SwingUtilities.invokeAndWait(() -> {
		});
		return eye;
	}

	private static double shown(int field) {
		return Double.parseDouble(fields.get(field).getText());
	}

	@Test(timeout = 60000)
	public void enterOnTheShownEyeLeavesTheCameraThere() throws Exception {
		// Runs once in the Cartesian system and once in EPSG 32633, with heights from
		// epsg.length() * 100: 15 * 100 = 1500 and 5 * 100 = 500.
		for (String epsg : new String[] { "X/Y/Z Cartesian", "32633" }) {
			SwingUtilities.invokeAndWait(() -> SystemCoordinates.setEPSG(epsg, null));
			Vec4 eye = look(epsg.length() * 100);
			// Enter goes to the third field on the event thread, which makes the panel move the
			// camera to what the fields hold.
			SwingUtilities.invokeAndWait(() -> fields.get(2).dispatchEvent(new KeyEvent(fields.get(2), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
			// The field must not turn red, and the camera must end within 0.001 of the eye look
			// set.
			assertNotEquals(Color.RED, fields.get(2).getForeground());
			assertEquals(epsg, 0, eye.distanceTo3(RenderSettings.camera.eye), 1e-3);
		}
	}

	@Test(timeout = 60000)
	public void aNewCoordinateSystemShowsTheEyeAsTheViewerDoes() throws Exception {
		SwingUtilities.invokeAndWait(() -> SystemCoordinates.setEPSG("X/Y/Z Cartesian", null));
		look(3000);
		// Switching systems after the view is drawn must update the shown eye at once; a second
		// look 0.01 higher must then show values within 0.1 of these.
		SwingUtilities.invokeAndWait(() -> SystemCoordinates.setEPSG("32633", null));
		double[] switched = { shown(0), shown(1), shown(2) };
		look(3000.01);
		for (int i = 0; i < 3; i++) {
			assertEquals(shown(i), switched[i], 0.1);
		}
	}

	@Test(timeout = 60000)
	public void fieldOfViewFollowsTheSliderWhileAFieldHoldsOtherText() throws Exception {
		JSlider fov = InputSettingsTest.<JSlider>find(InfoPanel.getInstance(), JSlider.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// The first field holds text that is not a number while the slider moves, and the
			// field of view must still become 90.
			fields.get(0).setText("east");
			fov.setValue(90);
		});
		assertEquals(90, ViewTracker.getFOV(), 0);
	}

	@Test(timeout = 60000)
	public void positionLayerMarkerFollowsADoubleClick() throws Exception {
		PositionLayer[] layer = new PositionLayer[1];
		SwingUtilities.invokeAndWait(() -> {
			// The layer is built, enabled and set to position zero on the event thread, so only
			// the double click can move it to the target.
			layer[0] = new PositionLayer();
			layer[0].setEnabled(true);
			layer[0].updatePosition(Position.ZERO, false);
		});
		java.awt.Canvas viewer = RenderSettings.getRenderingComponent();
		int x = viewer.getWidth() / 2, y = viewer.getHeight() / 2;
		// The pointer is moved to the viewer's middle before look redraws, and the double click is
		// sent at that same point.
		SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
		look(4000);
		SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 2, false, MouseEvent.BUTTON1)));
		// The middle of the viewer looks straight down on lat 45.15, lon 15, so the marker must
		// land there within 0.01 degrees.
		assertEquals(45.15, layer[0].getSelectedPosition().latitude.degrees, 0.01);
		assertEquals(15, layer[0].getSelectedPosition().longitude.degrees, 0.01);
	}
}
