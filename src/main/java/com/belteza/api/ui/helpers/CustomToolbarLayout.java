package com.belteza.api.ui.helpers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays the toolbars out left to right in rows, wrapping to a new row when the width is used up;
 * the preferred height grows with the rows, so the container asks for room for all of them.
 */
public class CustomToolbarLayout extends FlowLayout {

	public CustomToolbarLayout() {
		// Leading aligned with no gaps between toolbars or rows.
		super(FlowLayout.LEADING, 0, 0);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		// Holds the tree lock while reading child sizes, as AWT layouts do.
		synchronized (target.getTreeLock()) {
			int maxWidth = target.getWidth();
			// Before the first layout the width is 0, so the parent's width is taken.
			if (maxWidth == 0 && target.getParent() != null) {
				maxWidth = target.getParent().getWidth();
			}
			if (maxWidth == 0) {
				// With no width at all there is nothing to wrap against, so FlowLayout's single
				// row is used.
				return super.preferredLayoutSize(target);
			}
			Insets insets = target.getInsets();
			maxWidth -= insets.left + insets.right;
			int width = 0, rowWidth = 0, rowHeight = 0, height = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				// rowWidth > 0 puts a toolbar wider than maxWidth alone on a row instead of
				// leaving an empty row. With maxWidth 300 and widths 200, 150, 100, the rows are
				// 200 and 250.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}
	}
}
