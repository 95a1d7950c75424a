package com.belteza.api.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label look that draws the icon and text a quarter turn round, for the vertical tab titles of
 * MousePanel: clockwise reads top to bottom, otherwise bottom to top.
 */
public class VerticalLabelUI extends BasicLabelUI {
	private final boolean clockwise;

	public VerticalLabelUI(boolean clockwise) {
		this.clockwise = clockwise;
	}

	/**
	 * The horizontal size turned round; the minimum and maximum sizes follow it.
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Swapped so the layout reserves a tall, narrow box for a label that is laid out wide.
		return new Dimension(d.height, d.width);
	}

	/**
	 * Lays the label out in the turned frame (width and height swapped), then turns the graphics
	 * to draw it.
	 */
	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
		if (icon == null && text == null) {
			return;
		}
		FontMetrics fm = label.getFontMetrics(label.getFont());
		// Width and height are swapped because layout runs in the turned frame; a 20x100 label
		// lays its text out in 100x20.
		Rectangle viewR = new Rectangle(0, 0, c.getHeight(), c.getWidth());
		Rectangle iconR = new Rectangle();
		Rectangle textR = new Rectangle();
		String clipped = layoutCL(label, fm, text, icon, viewR, iconR, textR);

		// A copy, so the translate and rotate never reach the caller's Graphics; it is disposed at
		// the end.
		Graphics2D g2 = (Graphics2D) g.create();
		if (clockwise) {
			// Rotating +90 degrees sends the frame's x down the screen; translating by the width
			// first puts the frame origin at the top-right corner.
			g2.translate(c.getWidth(), 0);
			g2.rotate(Math.PI / 2);
		} else {
			// Rotating -90 degrees sends the frame's x up the screen; the origin moves to the
			// bottom-left corner.
			g2.translate(0, c.getHeight());
			g2.rotate(-Math.PI / 2);
		}
		if (icon != null) {
			icon.paintIcon(c, g2, iconR.x, iconR.y);
		}
		if (text != null) {
			if (label.isEnabled()) {
				// textR.y is the top of the text box; the baseline lies one ascent below it.
				paintEnabledText(label, g2, clipped, textR.x, textR.y + fm.getAscent());
			} else {
				paintDisabledText(label, g2, clipped, textR.x, textR.y + fm.getAscent());
			}
		}
		g2.dispose();
	}
}
