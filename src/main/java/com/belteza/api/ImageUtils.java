package com.belteza.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Image conversions shared by the API.
 */
public class ImageUtils {

	/**
	 * Draws the image into a new ARGB buffered image of its size.
	 */
	public static BufferedImage imageToBufferedImage(Image image) {
		// Wrapping in ImageIcon waits for the image to load, so the width and height below are
		// known rather than -1.
		image = new ImageIcon(image).getImage();
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * Scales the image to width x height. Without alpha the result is RGB, which every image
	 * writer (BMP among them) accepts.
	 */
	public static BufferedImage resize(BufferedImage image, int width, int height, boolean alpha) {
		// The image is stretched to the exact size given; its aspect ratio is not kept.
		BufferedImage result = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	/**
	 * Marks the icon as a shortcut: a small arrow is drawn into its lower left corner.
	 */
	public static void createShortcut(ImageIcon icon) {
		if (icon == null) {
			return;
		}
		BufferedImage image = imageToBufferedImage(icon.getImage());
		// Half the smaller side, but at least 6: 32x32 gives 16, 16x16 gives 8, 8x8 gives 6.
		int size = Math.max(6, Math.min(image.getWidth(), image.getHeight()) / 2);
		int top = image.getHeight() - size;
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, top, size, size);
		g.setColor(Color.BLACK);
		// size - 1 keeps the border inside the filled square.
		g.drawRect(0, top, size - 1, size - 1);
		// The line width grows with the badge: size / 8, but at least 1.
		g.setStroke(new BasicStroke(Math.max(1, size / 8f)));
		g.drawLine(size / 4, top + size * 3 / 4, size * 3 / 4, top + size / 4);
		g.drawLine(size / 2, top + size / 4, size * 3 / 4, top + size / 4);
		g.drawLine(size * 3 / 4, top + size / 4, size * 3 / 4, top + size / 2);
		g.dispose();
		// The caller's icon is changed in place.
		icon.setImage(image);
	}
}
