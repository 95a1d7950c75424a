/*
 * Turns the axis and button readings of registered space mouse joysticks into camera motion. On
 * Windows, a daemon thread started at class load polls about every 5 ms while the application runs
 * and has focus. Under the controllers lock it reads each controller through GLFW, turns axis
 * positions into per-poll changes and scales them. It then either calls the first-person view
 * update or orbits the camera around a point at a smoothed viewing distance. addController and
 * resetControllerList take the same lock, so the list does not change during a poll.
 */
package com.belteza.api.input.spacemouse;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.Configuration;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class SpaceMouse {

    /**
     * @see #addController(int)
     */
    private static final List<SpaceMouseController> controllers = new ArrayList<>();

    /**
     * The delay between the two runs for the loop.
     */
    private static final int POLLING_DELAY = 5;

    /**
     * @see #processSpaceMouse()
     */
    private static float deltaX = 0, deltaY = 0, deltaZ = 0, prevX = 0, prevY = 0, prevZ = 0,
            deltaRX = 0, deltaRY = 0, deltaRZ = 0, prevRX = 0, prevRY = 0, prevRZ = 0;

    /**
     * @see #setSpeed(double)
     * @see #setRotation(double)
     */
    private static double moveSpeed = 5, rotateSpeed = 5;

    /**
     * @see #processSpaceMouse()
     */
    private static boolean runMode = false;

    /**
     * @see #processSpaceMouse()
     */
    private static long lastButtonRead = System.currentTimeMillis();

    /**
     * @see #processSpaceMouse()
     */
    private static final long TIMEOUT = 500;

    /**
     * @see #processSpaceMouse()
     */
    private static double averageDistance = 0;
    /**
     * Ring buffer of recent eye-to-center distances; counter is the next slot to overwrite and
     * wraps back to 0.
     */
    private static final int AVERAGE_MAX = 200;
    private static final double[] averageDistances = new double[AVERAGE_MAX];
    private static int counter = 0;

    static {
        // Every slot starts at 10, so the mean starts at 10 and moves toward real distances
        // gradually.
        for (int i = 0; i < AVERAGE_MAX; i++) {
            averageDistances[i] = 10;
        }
    }

    static {
        // Static blocks run in order, so the buffer is filled before the poller can read it. On
        // other systems no thread starts, and registered controllers are not polled.
        if (Configuration.isWindowsOS()) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (Api.applicationRunning) {
                        try {
                            // Any exception is printed and the loop goes on, so a failed poll,
                            // such as one for a controller with fewer than six axes, does not stop
                            // polling.
                            Api.sleep(POLLING_DELAY);
                            if (LayoutHelper.applicationHasFocus()) {
                                synchronized (controllers) {
                                    processSpaceMouse();
                                }
                            }
                        } catch (Exception f) {
                            f.printStackTrace();
                        }
                    }
                }
            });
            // As a daemon, the poller does not keep the JVM alive; it also ends once
            // Api.applicationRunning is false.
            thread.setDaemon(true);
            thread.setName("SpaceMouse poller");
            thread.start();
        }
    }

    /**
     * Clears the space mouse list.
     */
    public static void resetControllerList() {
        synchronized (controllers) {
            controllers.clear();
        }
    }

    /**
     * Adds the given joystick to the space mouse list.
     *
     * @param joystickID The joystick id.
     */
    public static void addController(final int joystickID) {
        // Other joysticks are ignored. There is no duplicate check, so adding the same id twice
        // polls it twice per cycle.
        if (GLFW.glfwJoystickPresent(joystickID) && isSpaceNavigator(GLFW.glfwGetJoystickName(joystickID))) {
            synchronized (controllers) {
                controllers.add(new SpaceMouseController(GLFW.glfwGetJoystickName(joystickID), joystickID));
            }
        }
    }

    /**
     * Gives whether a given name represents a space navigator.
     *
     * @param name The name to check. Can be null.
     * @return True, if this is a space navigator. False otherwise.
     */
    public static boolean isSpaceNavigator(final String name) {
        if (name == null) {
            return false;
        } else {
            // Substring match on the lowercased name, so any name containing one of these phrases
            // counts.
            return name.toLowerCase().contains("spacenavigator")
                    || name.toLowerCase().contains("spacemouse")
                    || name.toLowerCase().contains("space navigator")
                    || name.toLowerCase().contains("space mouse")
                    || name.toLowerCase().contains("spaceexplorer")
                    || name.toLowerCase().contains("space explorer");
        }
    }

    /**
     * Processes all space mouse controllers and alters the
     * scene based on their status.
     */
    private static void processSpaceMouse() {
        // The prev fields are shared by all controllers. With several registered, each delta is
        // taken against the controller polled just before.
        for (int j = 0; j < controllers.size(); j++) {
            final FloatBuffer axes = GLFW.glfwGetJoystickAxes(controllers.get(j).getIndex());
            final ByteBuffer buttons = GLFW.glfwGetJoystickButtons(controllers.get(j).getIndex());
            final float x1 = axes.get(0);
            final float y1 = axes.get(1);
            final float z1 = axes.get(2);
            final float x2 = axes.get(3);
            final float y2 = axes.get(4);
            final float z2 = axes.get(5);
            // GLFW reports absolute axis positions. Each delta is the change since the previous
            // poll, and the prev fields keep that previous reading.
            deltaX = x1 - prevX;
            deltaY = y1 - prevY;
            deltaZ = z1 - prevZ;
            prevX = x1;
            prevY = y1;
            prevZ = z1;
            deltaRX = x2 - prevRX;
            deltaRY = y2 - prevRY;
            deltaRZ = z2 - prevRZ;
            prevRX = x2;
            prevRY = y2;
            prevRZ = z2;
            // Any pressed button toggles run mode, and break limits several pressed buttons to one
            // toggle. Because of the 500 ms timeout, a held button toggles at 0 ms, is ignored at
            // 300 ms and toggles again at 600 ms.
            if (System.currentTimeMillis() - lastButtonRead > TIMEOUT) {
                for (int i = 0; i < buttons.limit(); i++) {
                    if (!(buttons.get(i) == 0)) {
                        lastButtonRead = System.currentTimeMillis();
                        runMode = !runMode;
                        break;
                    }
                }
            }

            // For example, with all slots at 10 and a new distance of 110, the mean becomes (199 ×
            // 10 + 110) / 200 = 10.5, which damps sudden jumps in the pivot distance.
            averageDistance = RenderSettings.camera.eye.distanceTo3(
                    LocationHelper.getCenterPositionAsVector());
            averageDistances[counter] = averageDistance;
            counter++;
            if (counter == AVERAGE_MAX) {
                counter = 0;
            }
            averageDistance = 0;
            for (int i = 0; i < averageDistances.length; i++) {
                averageDistance += averageDistances[i];
            }
            averageDistance /= AVERAGE_MAX;

            // For example, with navSpeed 1, axis X moving from 0 to 0.1 gives deltaX 0.5, which
            // the orbit path multiplies by moveSpeed 5 to give 2.5. A rotation change of 0.05
            // becomes 1, then 5 degrees.
            deltaX *= 5 * RenderSettings.navSpeed;
            deltaY *= 5 * RenderSettings.navSpeed;
            deltaZ *= 5 * RenderSettings.navSpeed;
            deltaRX *= 20;
            deltaRY *= 20;
            deltaRZ *= 20;

            if (OpenVRRenderer.getInstance().getEnabled()) {
                deltaRY = 0;
                deltaRZ = 0;
            }

            // Only changes count, so holding the cap still at a deflection gives no further motion
            // after the poll that saw it move.
            if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0 || Math.abs(deltaZ) > 0
                    || Math.abs(deltaRX) > 0 || Math.abs(deltaRY) > 0 || Math.abs(deltaRZ) > 0) {
                // In first-person view, the scaled deltas, run mode and both speeds go to
                // updateViewPosition, with RZ first and RX negated.
                if (ViewTracker.isFPV()) {
                    RenderSettings.updateViewPosition(deltaX, deltaY, deltaZ, deltaRZ,
                            -deltaRX, 0, runMode,
                            moveSpeed, rotateSpeed);
                } else {
                    // deltaRX turns about X and deltaRZ about Y; in this path deltaRY is unused,
                    // and a rotateSpeed of 0 cancels rotation.
                    Quaternion q = Quaternion.fromRotationXYZ(Angle.fromDegrees(deltaRX * rotateSpeed),
                            Angle.fromDegrees(deltaRZ * rotateSpeed), Angle.ZERO);

                    Vec4 eye, center, up;
                    Vec4 m = new Vec4(-deltaX * moveSpeed, -deltaZ * moveSpeed, -deltaY * moveSpeed, 1);

                    eye = RenderSettings.camera.eye;
                    up = RenderSettings.camera.getRotateUpVector();
                    // The pivot is the point averageDistance ahead of the eye along the view
                    // direction; center is computed the same way.
                    Vec4 offset = eye.add3(RenderSettings.camera.center.subtract3(RenderSettings.camera.eye)
                            .normalize3().multiply3(averageDistance));
                    center = eye.add3(RenderSettings
                            .camera.center.subtract3(RenderSettings.camera.eye)
                            .normalize3().multiply3(averageDistance));

                    // When the averaged distance is 0, the two points are equal and give no view
                    // direction for the look-at matrix, so this update is skipped.
                    if (!eye.equals(center)) {
                        Matrix matrix = Matrix.fromModelLookAt(eye, center, up);

                        // The eye is taken relative to the pivot and rotated and moved in the
                        // look-at frame, then mapped back and shifted by the pivot. Rotation
                        // therefore orbits the pivot, while translation follows the camera's own
                        // axes.
                        eye = eye.subtract3(offset);
                        center = Vec4.ZERO;

                        eye = eye.transformBy3(matrix.getInverse());
                        up = up.transformBy3(matrix.getInverse());

                        eye = eye.transformBy3(q);
                        up = up.transformBy3(q);

                        eye = eye.subtract3(m);
                        center = center.subtract3(m);

                        eye = eye.transformBy3(matrix);
                        up = up.transformBy3(matrix);
                        center = center.transformBy3(matrix);

                        eye = eye.add3(offset);
                        center = center.add3(offset);

                        RenderSettings.alignView(eye, center, up);
                        LayoutHelper.forceRedraw();
                    }
                }
            }
        }
    }

    /**
     * This allows to alter the speed of the space mouse.
     *
     * @param speed The speed to set. The default is 5.
     */
    public static void setSpeed(double speed) {
        // The poller reads the new value on its next cycle.
        moveSpeed = speed;
    }

    /**
     * This allows to alter the rotation speed of the space mouse.
     *
     * @param speed The speed to set. The default is 5.
     */
    public static void setRotation(double speed) {
        rotateSpeed = speed;
    }
}
