package com.belteza.api.coordinates;

import static org.junit.Assert.assertArrayEquals;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Earth;

import org.junit.Test;

/**
 * J17: a world point converted into EPSG 32633 and back, as the coordinate system tool and the
 * info panel do it through SystemCoordinates.
 */
public class CoordinateConvertorTest {

	@Test
	public void worldPointToUtm33NorthAndBack() {
		Vec4 world = new Earth().computePointFromPosition(Position.fromDegrees(45.153477183356024, 15, 100));
		SystemCoordinates.setEPSG("32633", null);
		assertArrayEquals(new double[] { 500000, 5000000, 100 }, SystemCoordinates.convertValues(world), 1e-3);
		Vec4 back = SystemCoordinates.convertValuesToWGS84(new Vec4(500000, 5000000, 100));
		assertArrayEquals(world.toArray3(new double[3], 0), back.toArray3(new double[3], 0), 1e-3);
	}
}
