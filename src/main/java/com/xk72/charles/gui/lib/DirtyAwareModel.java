/*
 * Contract for models that track unsaved changes through a dirty flag, which callers can read, set
 * or clear.
 */
package com.xk72.charles.gui.lib;

public interface DirtyAwareModel {
	boolean isDirty();
	void setDirty(boolean dirty);
	void setDirty();
}
