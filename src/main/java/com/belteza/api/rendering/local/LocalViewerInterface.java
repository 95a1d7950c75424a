package com.belteza.api.rendering.local;

/**
 * Calls the viewer toolbar makes on the registered rendering component.
 */
public interface LocalViewerInterface {
	/**
	 * 1 makes X the rotation up axis, 2 makes Y, any other value Z.
	 */
	void setUpAxis(int axis);

	/**
	 * True renders with an orthographic projection, false with a perspective one.
	 */
	void setOrthoMode(boolean orthoMode);
}
