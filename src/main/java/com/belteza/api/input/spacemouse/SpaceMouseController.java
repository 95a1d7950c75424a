package com.belteza.api.input.spacemouse;

/**
 * A GLFW joystick that SpaceMouse recognised by its name as a space mouse, polled by its index.
 */
public class SpaceMouseController {
	private final int index;

	/**
	 * @param name the GLFW joystick name, already matched by SpaceMouse.isSpaceNavigator
	 * @param index the GLFW joystick index
	 */
	public SpaceMouseController(String name, int index) {
		// The name is only matched by the caller; it is not kept.
		this.index = index;
	}

	/**
	 * @return the GLFW joystick index, e.g. GLFW_JOYSTICK_1
	 */
	public int getIndex() {
		return index;
	}
}
