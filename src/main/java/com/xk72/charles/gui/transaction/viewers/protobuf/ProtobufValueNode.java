package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

/**
 * A node holding the value of one field; isContainer tells whether the field is set.
 */
public interface ProtobufValueNode
	extends ProtobufNode
{
	Descriptors.FieldDescriptor getFieldDescriptor();

	Object getValue();

	/**
	 * True when the field is set. A message node writes only set fields into its value.
	 */
	boolean isContainer();

	void resetToDefault();
}
