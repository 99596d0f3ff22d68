package com.xk72.charles.gui.lib;

import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * Text area whose preferred size wraps its text at a given width (none when 0).
 */
class MyJTextArea extends JTextArea {
	private final int wrapWidth;

	MyJTextArea(String text) {
		this(text, 0);
	}

	MyJTextArea(String text, int wrapWidth) {
		super(text);
		this.wrapWidth = wrapWidth;
	}

	@Override
	public Dimension getPreferredSize() {
		if (wrapWidth > 0 && getWidth() == 0) {
			setSize(wrapWidth, Short.MAX_VALUE);
		}
		Dimension size = super.getPreferredSize();
		if (wrapWidth > 0 && size.width > wrapWidth) {
			size.width = wrapWidth;
		}
		return size;
	}
}
