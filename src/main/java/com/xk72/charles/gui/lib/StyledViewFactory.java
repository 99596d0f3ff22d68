package com.xk72.charles.gui.lib;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The styled views of a BetterTextArea: paragraphs wrap only when the text area wraps, and long
 * runs of text are painted by their visible part.
 */
final class StyledViewFactory implements ViewFactory {
	private final BetterTextAreaEditorKit kit;

	StyledViewFactory(BetterTextAreaEditorKit kit) {
		this.kit = kit;
	}

	@Override
	public View create(Element elem) {
		// The element name picks the view. Any other name, including content, gets
		// LongLineLabelView.
		String kind = elem.getName();
		if (AbstractDocument.ParagraphElementName.equals(kind)) {
			// Given the text area so the paragraph can tell whether it wraps.
			return new WrappingParagraphView(kit.owner, elem);
		} else if (AbstractDocument.SectionElementName.equals(kind)) {
			// Sections stack their paragraphs vertically.
			return new BoxView(elem, View.Y_AXIS);
		} else if (StyleConstants.ComponentElementName.equals(kind)) {
			return new ComponentView(elem);
		} else if (StyleConstants.IconElementName.equals(kind)) {
			return new IconView(elem);
		}
		return new LongLineLabelView(kit.owner, elem);
	}
}
