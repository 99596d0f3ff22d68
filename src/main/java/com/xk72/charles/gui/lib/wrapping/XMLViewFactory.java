package com.xk72.charles.gui.lib.wrapping;

import java.io.IOException;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import org.bounce.text.xml.XMLScanner;
import org.bounce.text.xml.XMLView;

/**
 * This is a simple XML view factory.
 */
final class XMLViewFactory implements ViewFactory {

	private XMLEditorKit kit = null;

	/**
	 * Create a new XMLViewFactory.
	 * 
	 * @param kit the editor kit.
	 */
	XMLViewFactory (XMLEditorKit kit) {
		this.kit = kit;
	}

	@Override
	public final View create (Element elem) {
		try {
			// Read on every call, so toggling wrapping only affects views created later.
			if (kit.lineWrap) {
				// Each view gets its own scanner over the element's document.
				return new ErrorHighlightingView (new XMLScanner (elem.getDocument ()), kit.context, elem);
			} else {
				return new XMLView (new XMLScanner (elem.getDocument ()), kit.context, elem);
			}
		} catch (IOException e) {
			// If the scanner cannot be built, the factory returns no view.
			return null;
		}
	}
}
