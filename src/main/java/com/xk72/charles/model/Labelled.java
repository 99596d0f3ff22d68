/*
 * Declares label and description accessors and reset and refresh hooks.
 */
package com.xk72.charles.model;

public interface Labelled {
	String getLabel();
	String getDescription();
	
	void reset();
	void refresh();
}
