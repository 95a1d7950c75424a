package com.belteza.api.rendering.clipbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

public class ClipBoxTest {

	/**
	 * Size 4 spans 8 x 8 x 2 around the position; turned 90 degrees about x, its thin local z lies
	 * along world y.
	 */
	@Test
	public void containsFollowsPositionAndRotation() {
		ClipBox box = new ClipBox(4, new Vec4(10, 0, 0), Quaternion.fromAxisAngle(Angle.POS90, Vec4.UNIT_X));
		// Half-extents are 4, 4 and 1, with the thin local z along world y. (13,0,3) is inside;
		// (10,3,0) is 3 off the thin axis and (15,0,0) is 5 off in x, so both are outside.
		assertTrue(box.contains(new Vec4(13, 0, 3)));
		assertFalse(box.contains(new Vec4(10, 3, 0)));
		assertFalse(box.contains(new Vec4(15, 0, 0)));
	}
}
