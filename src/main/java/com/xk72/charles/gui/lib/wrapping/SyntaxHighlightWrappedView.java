/*
 * Line-wrapping text view that draws each run of text in the font style and colour named by the
 * scanner's current token, and underlines tokens the scanner flags as errors with a zigzag. paint
 * records the selection text colour and then lets WrappedPlainView call drawUnselectedText or
 * drawSelectedText for each line segment. Both walk the segment token by token, calling the
 * subclass's scanTo to move the shared scanner up to the current offset. After each paint the
 * scanner is marked invalid, so the next paint rescans from a restart point.
 */
package com.xk72.charles.gui.lib.wrapping;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.WrappedPlainView;

import org.bounce.text.SyntaxHighlightingScanner;

public abstract class SyntaxHighlightWrappedView extends WrappedPlainView {

	/**
	 * Default style.
	 */
	private final static Style defaultStyle = new StyleContext().new NamedStyle ();

	/**
	 * The color used to render selected text.
	 */
	private Color textColor = null;
	
	/**
	 * The syntax scanner.
	 *
	 * @see SyntaxHighlightWrappedView#drawSelectedText
	 * @see SyntaxHighlightWrappedView#drawUnselectedText
	 */
	private SyntaxHighlightingScanner scanner = null;

	/**
	 * The style context.
	 *
	 * @see SyntaxHighlightWrappedView#drawSelectedText
	 * @see SyntaxHighlightWrappedView#drawUnselectedText
	 */
	private StyleContext styleContext = null;

	/**
	 * Create a new view.
	 *
	 * @param scanner the syntax scanner.
	 * @param styleContext the style context.
	 * @param element the element.
	 */
	public SyntaxHighlightWrappedView (SyntaxHighlightingScanner scanner, StyleContext styleContext, Element element) {
		super (element);

		this.styleContext = styleContext;
		this.scanner = scanner;
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.PlainView#paint(java.awt.Graphics, java.awt.Shape)
	 */
	@Override
	public void paint (Graphics g, Shape a) {
		JTextComponent comp = (JTextComponent) getContainer ();
		Highlighter hilite = comp.getHighlighter ();

		Color orgcolor = comp.isEnabled() ? comp.getForeground() : comp.getDisabledTextColor();
		// Set before super.paint because drawSelectedText reads it; with no highlighter or a
		// hidden selection, selected runs use the normal or disabled foreground.
		textColor = comp.getCaret ().isSelectionVisible() && (hilite != null) ? comp.getSelectedTextColor () : orgcolor;

		super.paint (g, a);

		// To allow repainting in case a change in the document style has occurred.
		scanner.setValid(false);
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.PlainView#drawUnselectedText(java.awt.Graphics, int, int, int, int)
	 */
	@Override
	protected int drawUnselectedText (Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
		// Without a style context nothing is drawn and x comes back unchanged.
		if (styleContext != null) {
			Document doc = getDocument ();
			Style style = null;

			int nextp = p0;

			while (nextp < p1) {
				// Moves the scanner until its current token ends after p0; that token decides the
				// style of the run starting at p0.
				scanTo (scanner, doc, p0, doc.getLength());

				nextp = Math.min (scanner.getEndOffset(), p1);
				// Clips the run to the segment end, and if the token ends at or before p0 draws
				// the rest of the segment as one run so the loop always advances. Example: p0=10,
				// p1=30 and a token ending at 18 give a run from 10 to 18, and the next pass
				// starts at 18.
				nextp = (nextp <= p0) ? p1 : nextp;

				style = styleContext.getStyle ((String) scanner.token);
				style = (style == null) ? defaultStyle : style;

				g.setColor (styleContext.getForeground (style));
				// Deriving from the current font changes only the style flags, keeping family and
				// size.
				g.setFont (g.getFont().deriveFont (styleFontFlags(style)));

				Segment segment = getLineBuffer ();

				doc.getText (p0, nextp - p0, segment);

				int x0 = x;
				// drawTabbedText returns the x just past the run, which is both the next run's
				// start and, minus x0, the run's pixel width for the error wave.
				x =  Utilities.drawTabbedText (segment, x, y, g, this, p0);

				if (scanner.isError()) {
					paintErrorSegment (scanner, g, x0, x - x0, y, false);
				}

				p0 = nextp;
			}
		}

		return x;
	}

	/**
	 * Underline the current token with a wave when error highlighting is on.
	 * Selected text keeps its current color.
	 */
	private void paintErrorSegment (SyntaxHighlightingScanner scanner, Graphics g, int x, int w, int y, boolean selected) throws BadLocationException {
		// Selected runs keep the selection colour set earlier, while unselected ones switch to
		// red; the token's start position in view coordinates sets the wave's phase.
		if (isErrorHighlighting()) {
			if (!selected) {
				g.setColor (new Color (255, 0, 0));
			}

			Rectangle rec = ((JTextComponent) getContainer()).modelToView (scanner.getStartOffset());

			if (rec != null){
				drawWave (g, x, rec.x, w, y);
			}
		}
	}

	protected abstract boolean isErrorHighlighting ();

	/**
	 * Draw an error wave from x for width w.
	 */
	private static void drawWave (Graphics g, int x, int xorg, int w, int y) {
		// A zero or negative width draws nothing.
		if (w > 0) {
			int[] xvalues = new int[w];
			int[] yvalues = new int[w];

			for (int i = 0, j = x - xorg, xoff = 0; i < w; i++){
				// The phase counts from the token's start x, so a token drawn in pieces keeps one
				// continuous wave. Example: with x equal to xorg, i%4 runs 0,1,2,3 and folds to
				// 0,1,2,1, placing points at y+2, y+1, y, y+1 and repeating.
				int yoff = (i + j) % 4;
				yoff = (yoff > 2) ? yoff - 2 : yoff;

				xvalues[i] = x + xoff++;
				yvalues[i] = y + 2 - yoff;
			}
			g.drawPolyline (xvalues, yvalues, w);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.PlainView#drawSelectedText(java.awt.Graphics, int, int, int, int)
	 */
	@Override
	protected int drawSelectedText (Graphics g, int x, int y, int p0, int p1)  throws BadLocationException {
		// One colour serves the whole selected segment; the style's foreground is ignored here and
		// only its font flags apply.
		g.setColor (textColor);

		Document doc = getDocument ();
		Style style = null;

		int nextp = p0;

		while (nextp < p1) {
			scanTo (scanner, doc, p0, doc.getLength());

			nextp = Math.min (scanner.getEndOffset(), p1);
			nextp = (nextp <= p0) ? p1 : nextp;

			style = styleContext.getStyle ((String) scanner.token);
			style = (style == null) ? defaultStyle : style;

			g.setFont (g.getFont().deriveFont (styleFontFlags(style)));

			Segment segment = getLineBuffer ();

			doc.getText (p0, nextp - p0, segment);

			int x0 = x;
			x =  Utilities.drawTabbedText (segment, x, y, g, this, p0);

			if (scanner.isError()) {
				paintErrorSegment (scanner, g, x0, x - x0, y, true);
			}

			p0 = nextp;
		}

		return x;
	}

	/**
	 * Font.PLAIN is zero, so adding ITALIC and BOLD combines them, and a style with both set gives
	 * a bold italic font.
	 */
	private static int styleFontFlags (Style style) {
		int fontFlag = Font.PLAIN;

		if (style != null) {
			if (StyleConstants.isItalic(style)) {
				fontFlag += Font.ITALIC;
			}

			if (StyleConstants.isBold(style)) {
				fontFlag += Font.BOLD;
			}
		}

		return fontFlag;
	}

	/**
	 * Must leave the scanner on the token covering pos, scanning no further than length.
	 */
	protected abstract void scanTo (SyntaxHighlightingScanner scanner, Document doc, int pos, int length);

}
