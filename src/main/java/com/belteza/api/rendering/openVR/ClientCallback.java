package com.belteza.api.rendering.openVR;

/**
 * A window that draws its scene into the headset; OpenVRRenderer calls it once per eye with the
 * eye's render target bound.
 */
public interface ClientCallback {
	/**
	 * eye 0 is the left eye, 1 the right eye.
	 */
	void drawScene(int eye);
}
