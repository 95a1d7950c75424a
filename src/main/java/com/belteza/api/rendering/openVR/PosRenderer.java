/*
 * Draws a text label at the mouse cursor showing its coordinates, the elevation angle seen from
 * the camera and the distance from the eye. Each render call recomputes these values into static
 * fields. It draws with depth testing and depth writes switched off and turns both back on
 * afterwards.
 */
package com.belteza.api.rendering.openVR;

import com.jogamp.opengl.GL2;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Vec4;

import java.text.DecimalFormat;

public class PosRenderer {

    /**
     * Up to four decimals, e.g. 12.345678 prints as 12.3457; af below keeps one decimal, e.g.
     * 37.26 prints as 37.3.
     */
    private final static DecimalFormat df = new DecimalFormat("#.####");
    private final static DecimalFormat af = new DecimalFormat("#.#");

    private static Angle elevationAngle;
    private static Vec4 vector;
    private static Vec4 eyePosition;
    private static double angle;

    /**
     * Kept between calls. When no center position exists, the last computed label is drawn again;
     * before the first computation it is empty.
     */
    private static String text = "";

    public static void render(GL2 gl, Vec4 pos, boolean picking) {

        // Switched off so the label is drawn over the scene and leaves the depth buffer untouched;
        // both are re-enabled at the end of the method.
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glDepthMask(false);

        pos = LocationHelper.getCursorPositionAsVector();

        eyePosition = RenderSettings.camera.eye;
        vector = pos.subtract3(eyePosition);
        // Angle between the camera's up vector and the eye-to-cursor ray. Subtracting it from 90
        // gives the elevation, so a ray pointing straight along up gives 90 and one at right
        // angles to it gives 0.
        elevationAngle = RenderSettings.camera.getRotateUpVector().angleBetween3(vector);

        angle = 90 - elevationAngle.degrees;

        if (LocationHelper.getCenterPosition() != null) {
            Vec4 p = LocationHelper.getCursorPositionAsVector();
            double[] result = SystemCoordinates.convertValues(p);
            // Outside ECEF the third value is replaced with the elevation at the cursor; in ECEF
            // all three coordinates pass through convertMeasurement instead.
            if (!SystemCoordinates.isECEF()) {
                result[2] = SystemSettings.getElevation(p);
            } else {
                result[0] = SystemSettings.convertMeasurement(result[0], true);
                result[1] = SystemSettings.convertMeasurement(result[1], true);
                result[2] = SystemSettings.convertMeasurement(result[2], true);
            }

            String distance = df.format(SystemSettings.convertMeasurement(pos.distanceTo3(eyePosition), true));

            text = "X: " + df.format(result[0]) + "\nY: " + df.format(result[1]) + "\nZ: " + df.format(result[2])
                    + "\nAngle: " + af.format(angle) + "\n\nDistance: " + distance;

        }

        // show coordinates at mouse position
        GLUtil.renderText(gl, text,
                LocationHelper.project(LocationHelper.getCursorPositionAsVector()),
                SystemSettings.getBackColor(),
                SystemSettings.getFontColour(), Float.MAX_VALUE, true);

        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glDepthMask(true);

    }
}
