package com.xk72.charles.gui.lib.wrapping;

import java.lang.reflect.Field;

import javax.swing.text.StyleContext;
import javax.swing.text.ViewFactory;

/**
 * This is the XML editor kit.
 */
public class XMLEditorKit extends org.bounce.text.xml.XMLEditorKit {
	/**
	 * The style context, read from the superclass.
	 */
	StyleContext context = null;

	/**
	 * XMLViewFactory reads the editor kit's context and lineWrap fields on every create call.
	 */
	private ViewFactory factory = null;

    /**
     * Changing this affects only views created afterwards.
     */
    boolean lineWrap = false;

	/**
	 * Create a new XMLEditorKit.
	 */
	public XMLEditorKit () {
		context = readContext ();
		factory = new XMLViewFactory (this);
	}

	// The superclass keeps its style context in a private field.
	private StyleContext readContext () {
		StyleContext ret = null;
		try {
			// getDeclaredField does not search superclasses, so this must name the class that
			// declares the field.
			Field field = org.bounce.text.xml.XMLEditorKit.class.getDeclaredField("context");
			field.setAccessible(true);
			ret = (StyleContext) field.get(this);
		} catch (Exception e) {
			// Any reflection failure aborts construction instead of leaving context null.
			throw new RuntimeException(e);
		}

		return ret;
	}
	
	public boolean isLineWrapping() {
		return lineWrap;
	}

	public void setLineWrappingEnabled(boolean lineWrap) {
		this.lineWrap = lineWrap;
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.StyledEditorKit#getViewFactory()
	 */
	@Override
	public ViewFactory getViewFactory () {
		return factory;
	}
}
