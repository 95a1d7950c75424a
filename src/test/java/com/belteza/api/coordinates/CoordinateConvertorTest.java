/*
 * Tests of turning an earth-centred Cartesian point into EPSG 32633 values and back. The
 * conversion runs both through SystemCoordinates, which holds the system in use, and through
 * separate CoordinateConvertor instances. Other tests save a convertor's system into a DBNode and
 * rebuild it from there, and filter the EPSGSelector's table. WORLD is one fixed point shared by
 * the tests. The first test changes the system-wide code; the others build their own convertors.
 */
package com.belteza.api.coordinates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Earth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

/**
 * A world point converted into EPSG 32633 and back, as the coordinate system tool and the
 * info panel do it through SystemCoordinates; the tool's selector.
 */
public class CoordinateConvertorTest {

	/**
	 * Longitude 15 is the central meridian of UTM zone 33, which gives easting 500000. The
	 * latitude is one whose northing comes out at 5000000, and the height is 100.
	 */
	private static final Vec4 WORLD = new Earth().computePointFromPosition(Position.fromDegrees(45.153477183356024, 15, 100));

	@Test
	public void worldPointToUtm33NorthAndBack() {
		SystemCoordinates.setEPSG("32633", null);
		// The tolerance 1e-3 applies to easting, northing and height alike.
		assertArrayEquals(new double[] { 500000, 5000000, 100 }, SystemCoordinates.convertValues(WORLD), 1e-3);
		Vec4 back = SystemCoordinates.convertValuesToWGS84(new Vec4(500000, 5000000, 100));
		assertArrayEquals(WORLD.toArray3(new double[3], 0), back.toArray3(new double[3], 0), 1e-3);
	}

	@Test
	public void heightsInFeetComeBackToTheSamePoint() {
		CoordinateConvertor cc = new CoordinateConvertor();
		// With multiplier 0.3048 the height comes out in feet: 100 / 0.3048 ≈ 328.084.
		cc.setConversionMultiplier(0.3048);
		cc.setupTransformations("32633");
		double[] values = WORLD.toArray3(new double[3], 0);
		// Works in place: values now hold easting, northing and the height in the multiplier's
		// unit.
		cc.transformValuesFromXYZ(values);
		assertEquals(100 / 0.3048, values[2], 1e-3);
		cc.transformValuesToXYZ(values);
		assertArrayEquals(WORLD.toArray3(new double[3], 0), values, 1e-3);
	}

	/** The system saved with the project is the one in use, also after an unknown code. */
	@Test
	public void projectKeepsTheSystemInUse() {
		CoordinateConvertor cc = new CoordinateConvertor();
		cc.setupTransformations("32633");
		cc.setupTransformations("X/Y/Z Cartesian");
		// After an unknown code, the reload below expects values to pass through unchanged, as
		// under X/Y/Z Cartesian.
		cc.setupTransformations("99999");
		DBNode node = new DBNode();
		cc.toDBNode(node);
		// A tolerance of 0 requires the values back exactly.
		assertArrayEquals(new double[] { 1, 2, 3 }, reload(node), 0);
		// As an earlier version saved an unknown code
		node.setProperty("FromPJ", "99999");
		// Forces the node to hold the unknown code with type OTHER. Reloading must still leave 1,
		// 2, 3 untouched.
		node.setProperty("TypePJ", "" + CoordinateConvertor.OTHER);
		assertArrayEquals(new double[] { 1, 2, 3 }, reload(node), 0);
	}

	/**
	 * The fresh convertor knows only what the node holds. Getting {1, 2, 3} back as given means
	 * the transform is the identity.
	 */
	private static double[] reload(DBNode node) {
		CoordinateConvertor cc = new CoordinateConvertor();
		cc.fromDBNode(node);
		double[] values = { 1, 2, 3 };
		cc.transformValuesFromXYZ(values);
		return values;
	}

	@Test
	public void latitudeOutOfRangeIsNotTakenForAPoint() {
		CoordinateConvertor cc = new CoordinateConvertor();
		cc.setupTransformations("4258");
		// In the test's order the second value, 100, is the latitude. Being outside ±90, it must
		// raise IllegalStateException rather than yield a point.
		assertThrows(IllegalStateException.class, () -> cc.transformValuesToXYZ(new double[] { 15, 100, 0 }));
	}

	@Test
	public void filteringOutTheChosenRowKeepsTheChoice() {
		EPSGSelector selector = new EPSGSelector();
		List<String> chosen = new ArrayList<String>();
		selector.addEPSGListener(e -> chosen.add(selector.getSelectedEPSGCode()));
		// Relies on the selector's second child being the scroll pane around the code table.
		JTable table = (JTable) ((JScrollPane) selector.getComponent(1)).getViewport().getView();
		selector.setFilter("32633");
		// Selects the single row the 32633 filter leaves.
		table.setRowSelectionInterval(0, 0);
		// The filter now hides the chosen row. The listener must have fired only once, for 32633,
		// so hiding the row neither clears nor changes the choice.
		selector.setFilter("32632");
		assertEquals(Arrays.asList("32633"), chosen);
	}
}
