package com.xk72.charles.gui.lib;

import javax.swing.JTextPane;

/**
 * Text pane that wraps lines only when asked to, and copes with very long lines.
 */
public class BetterTextArea extends JTextPane {
	/* package private */boolean wrap;

	public BetterTextArea() {
		// The editor kit is given this pane so that its views can read the wrap flag.
		setEditorKit(new BetterTextAreaEditorKit(this));
	}

	public boolean getLineWrap() {
		return wrap;
	}

	/**
	 * The paragraph views read the flag on their next layout.
	 */
	public void setLineWrap(boolean wrap) {
		// An unchanged value skips the relayout and repaint.
		if (this.wrap != wrap) {
			this.wrap = wrap;
			revalidate();
			repaint();
		}
	}
}
