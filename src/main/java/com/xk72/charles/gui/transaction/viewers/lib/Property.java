/*
 * A tree value that can be read, written when the implementation allows it, and typed through a
 * declared class that callers may change.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.transaction.editors.EditorException;

public interface Property {
	public Object getValue();

	public void setValue(Object newValue) throws EditorException;

	public Class<?> getType();

	public void setType(Class<?> newType);

	public boolean isEditable();

}
