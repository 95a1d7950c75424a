package com.belteza.api.input.joypad;

import com.belteza.api.Api;
import com.belteza.api.input.spacemouse.SpaceMouse;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.Configuration;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * Polls GLFW joysticks and turns their axes and buttons into view movement, but only on Windows.
 */
public class JoyPad {
	//Static variables
	/**
	 * Joypad controllers that participate in this polling.
	 */
	private static final List<JoyPadController> controllers = new ArrayList<>();
	/**
	 * The rate at which the joy pad is polled
	 */
	private static final int POLLING_DELAY = 5;
	/**
	 * Move faster
	 */
	private static boolean runMode = false;
	/**
	 * Throttle for the run mode function
	 */
	private static long lastButtonRead = System.currentTimeMillis();
	/**
	 * At least 500 ms must pass between run mode toggles, so a held button does not flip it on
	 * every poll.
	 */
	private static final long TIMEOUT = 500L;
	/**
	 * Translation deltas
	 */
	private static float deltaX = 0.0f;
	private static float deltaY = 0.0f;
	private static float deltaZ = 0.0f;
	/**
	 * Rotation deltas
	 */
	private static float deltaRX = 0.0f;
	private static float deltaRY = 0.0f;
	private static float deltaRZ = 0.0f;
	/**
	 * Conversion speed values
	 */
	private static double moveSpeed = 5d;
	private static double rotationSpeed = 5d;
	/**
	 * Reverse allows that values of the joy pad can be to the user's preferences
	 */
	private static boolean reverse = false;
	/**
	 * The reference null zone 
	 */
	private static final double EPSILON = 0.0002;
	/**
	 * The null zone for translational motion
	 */
	private static double deadband = EPSILON;
	/**
	 * The null zone for rotational motion
	 */
	private static double deadbandRotate = EPSILON;

	//Static initializer: starts the polling thread on Windows
	static {
		// No polling thread is started on other systems, so controllers added there have no
		// effect.
		if (Configuration.isWindowsOS()) {
			//The polling thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (Api.applicationRunning) {
						try {
							Api.sleep(POLLING_DELAY);

							// Input is ignored while the application is out of focus.
							if (LayoutHelper.applicationHasFocus()) {
								// Shares the controllers lock with resetControllerList
								// and addController.
								synchronized (controllers) {
									processJoyPad();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.setDaemon(true);
			thread.setName("JoyPad poller");
			thread.start();
		}
	}

	//Runtime functions
	public static void resetControllerList() {
		synchronized (controllers) {
			controllers.clear();
		}
	}

	public static void addController(int index) {
		// Space navigators are skipped because they are handled by the space mouse input.
		if (GLFW.glfwJoystickPresent(index) && SpaceMouse.isSpaceNavigator(GLFW.glfwGetJoystickName(index)) == false) {
			synchronized (controllers) {
				controllers.add(new JoyPadController(GLFW.glfwGetJoystickName(index), index));
			}
		}
	}

	private static void processXbox(int controller) {
		FloatBuffer axes = GLFW.glfwGetJoystickAxes(controllers.get(controller).getIndex());
		ByteBuffer buttons = GLFW.glfwGetJoystickButtons(controllers.get(controller).getIndex());

		//Run mode
		if (System.currentTimeMillis() - lastButtonRead > TIMEOUT && (buttons.get(0) != 0 || buttons.get(1) != 0 || buttons.get(2) != 0 || buttons.get(3) != 0)) {
			lastButtonRead = System.currentTimeMillis();
			runMode = !runMode;
		}

		//XYZ
		deltaX = 0.1f * axes.get(0);
		deltaY = 0.1f * axes.get(1);
		// Vertical movement uses buttons 10 and 12 only when the pad reports at least 13 buttons;
		// the difference gives -1, 0 or 1 times 0.01.
		if (buttons.limit() >= 13) {
			deltaZ = (-buttons.get(10) + buttons.get(12)) * 0.01f;
		}

		//Pan/tilt
		deltaRX = 0.5f * axes.get(2);
		deltaRY = 0.5f * axes.get(3);
	}

	private static void processOther(int controller) {
		FloatBuffer axes = GLFW.glfwGetJoystickAxes(controllers.get(controller).getIndex());
		ByteBuffer buttons = GLFW.glfwGetJoystickButtons(controllers.get(controller).getIndex());

		//Run mode
		if (System.currentTimeMillis() - lastButtonRead > TIMEOUT && (buttons.get(0) != 0 || buttons.get(1) != 0 || buttons.get(2) != 0 || buttons.get(3) != 0)) {
			lastButtonRead = System.currentTimeMillis();
			runMode = !runMode;
		}

		//XYZ
		if (Math.abs(axes.get(0)) > 0.01f)
			deltaX = 0.1f * axes.get(0);
		if (Math.abs(axes.get(1)) > 0.01f)
			deltaY = 0.1f * axes.get(1);
		if (buttons.limit() >= 15) {
			deltaZ = (-buttons.get(12) + buttons.get(14)) * 0.01f;
		}

		//Pan/tilt
		if (Math.abs(axes.get(2)) > 0.01f)
			deltaRX = 0.5f * axes.get(2);
		if (Math.abs(axes.get(3)) > 0.01f)
			deltaRY = 0.5f * axes.get(3);
	}

	private static void processJoyPad() {
		// Deltas are reset for each controller, so every connected pad moves the view on its own.
		for (int i = 0; i < controllers.size(); i++) {
			deltaX = 0.0f;
			deltaY = 0.0f;
			deltaZ = 0.0f;
			deltaRX = 0.0f;
			deltaRY = 0.0f;
			deltaRZ = 0.0f;

			if (controllers.get(i).isXbox()) {
				processXbox(i);
			} else {
				processOther(i);
			}

			//Flip up and down if selected
			if (reverse) {
				deltaRY = -deltaRY;
			}

			//Scale deltas, using navSpeed to acceleration or reduction of speed
			deltaX /= 20f;
			deltaY /= 20f;
			deltaZ /= 20f;
			
			deltaRX /= 10f;
			deltaRY /= 10f;
			deltaRZ /= 10f;
			
			deltaX *= (float) RenderSettings.navSpeed;
			deltaY *= (float) RenderSettings.navSpeed;
			deltaZ *= (float) RenderSettings.navSpeed;

			//Clamp any values at the very small movements
			if (Math.abs(deltaX) < deadband) {
				deltaX = 0f;
			}
			if (Math.abs(deltaY) < deadband) {
				deltaY = 0f;
			}

			//Clamp rotational values
			if (Math.abs(deltaRX) < deadbandRotate) {
				deltaRX = 0;
			}
			if (Math.abs(deltaRY) < deadbandRotate) {
				deltaRY = 0;
			}
			if (Math.abs(deltaRZ) < deadbandRotate) {
				deltaRZ = 0;
			}

			//Drop the RY and RZ rotation while VR rendering is enabled
			if (OpenVRRenderer.getInstance().getEnabled()) {
				deltaRY = 0;
				deltaRZ = 0;
			}

			//Update the view with any delta values
			RenderSettings.updateViewPosition(deltaX, deltaY, deltaZ, deltaRX, deltaRY, deltaRZ, runMode, moveSpeed, rotationSpeed);
		}
	}

	/**
	 * Determines if pan tilt up and down values are reversed.
	 * 
	 * @param rev the new state for the reverse case
	 */
	public static void reverse(boolean rev) {
		reverse = rev;
	}

	/**
	 * Updates the conversion value for translational motion
	 * 
	 * @param speed the new value
	 */
	public static void setSpeed(double speed) {
		moveSpeed = speed;
	}

	/**
	 * Updates the conversion value for rotational motion
	 * 
	 * @param speed the new value
	 */
	public static void setRotation(double speed) {
		rotationSpeed = speed;
	}

	/**
	 * Updates the null zone for translational motion
	 * 
	 * @param nullZone the new value, scaled by the epsilon to get the translational null zone
	 */
	public static void setNull(double nullZone) {
		// Maps a user setting to a threshold. For example, 0 gives 2 × 0.0002 = 0.0004, and 4
		// gives 5 × 0.0004 = 0.002. A setting of -1 turns the deadband off.
		deadband = (nullZone + 1d) * 2.0d * EPSILON;
	}

	/**
	 * Updates the null zone for rotational motion
	 * 
	 * @param nullZone the new value, scaled by the epsilon to get the rotational null zone
	 */
	public static void setNullRotate(double nullZone) {
		deadbandRotate = (nullZone + 1d) * 2.0d * EPSILON;
	}
}
