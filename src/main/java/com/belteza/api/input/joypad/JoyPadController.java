package com.belteza.api.input.joypad;

/**
 * A GLFW joystick polled by JoyPad: its name and joystick index.
 */
public class JoyPadController {
	private final String name;
	private final int index;

	public JoyPadController(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * @return the GLFW joystick index, e.g. GLFW_JOYSTICK_1
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Xbox pads reach GLFW through XInput, named e.g. "Xbox 360 Controller" or "XInput Gamepad
	 * (GLFW)"; their axes and buttons come in the XInput order JoyPad.processXbox reads.
	 *
	 * @return whether the name is that of an Xbox (XInput) pad
	 */
	public boolean isXbox() {
		// Matching on the lower-cased name catches "Xbox", "XBOX" and "XInput" alike. name must
		// not be null.
		String lower = name.toLowerCase();
		return lower.contains("xbox") || lower.contains("xinput");
	}
}
