package com.belteza.api.ui.helpers;

/**
 * Stereo rendering state. Mode 1 renders the eyes side by side, mode 2 above and below, mode 3 into
 * the left and right back buffers (quad buffer). The viewer sets which eye is being drawn.
 */
public class StereoHelper {
	private static boolean enabled = false;
	private static int mode = 1;
	private static float eyeOffset = 0.065f;
	private static boolean leftEye = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
		// Redrawn so the change shows at once.
		LayoutHelper.forceRedraw();
	}

	public static int getMode() {
		return mode;
	}

	public static void setMode(int stereoMode) {
		mode = stereoMode;
		LayoutHelper.forceRedraw();
	}

	/**
	 * The distance between the eyes in world units.
	 */
	public static float getEyeOffset() {
		return eyeOffset;
	}

	public static void setEyeOffset(float offset) {
		// No redraw here; the new offset shows in the next frame drawn.
		eyeOffset = offset;
	}

	public static boolean isLeftEye() {
		return leftEye;
	}

	public static void setLeftEye(boolean left) {
		// Set by the viewer before it draws each eye.
		leftEye = left;
	}

	/**
	 * True while quad-buffer stereo is on.
	 */
	public static boolean isQuadMode() {
		// Mode 3 counts only while stereo is enabled.
		return enabled && mode == 3;
	}
}
