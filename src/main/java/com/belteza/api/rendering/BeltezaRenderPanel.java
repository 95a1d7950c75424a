/*
 * Contract for a panel that grabs frames, sets frame size and toggles fullscreen.
 */
package com.belteza.api.rendering;

import java.awt.image.BufferedImage;

public interface BeltezaRenderPanel {
	BufferedImage grabFrame(boolean withOverlay);
	void setupFrame(int width, int height);
	void setFullscreenActive(boolean flag);
}
