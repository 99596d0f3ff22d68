/*
 * Callbacks that hold field nodes as children expose them here, so that an edited child can report
 * a changed field or oneof member and ask its holder to clear the oneof or all of its fields.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

public interface FieldHolderNode
	extends ProtobufNode
{
	void clearOneof();

	void onFieldChanged(Descriptors.FieldDescriptor fieldDescriptor);

	void clearAll();

	void onOneofChanged(Descriptors.OneofDescriptor oneofDescriptor, Descriptors.FieldDescriptor field);
}
