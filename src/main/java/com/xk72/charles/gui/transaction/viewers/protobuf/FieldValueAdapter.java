/*
 * Answers field queries for a message node by reading its child node for each descriptor.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

final class FieldValueAdapter implements FieldValueAccessor
{
	private ProtobufFieldNode node;

	FieldValueAdapter(ProtobufFieldNode node)
	{
		this.node = node;
	}

	@Override
	public final Object getValue(Descriptors.FieldDescriptor descriptor)
	{
		ProtobufValueNode fieldNode = node.getFieldNode(descriptor);
		return node.valueOf(descriptor, fieldNode);
	}

	@Override
	public final boolean hasField(Descriptors.FieldDescriptor descriptor)
	{
		ProtobufValueNode fieldNode = node.getFieldNode(descriptor);
		// Presence is the child node's isContainer result; for a ProtobufEntryNode that is its
		// isSet flag.
		return fieldNode.isContainer();
	}

	@Override
	public final int getRepeatedCount(Descriptors.FieldDescriptor descriptor)
	{
		ProtobufValueNode node = this.node.getFieldNode(descriptor);
		// Only a repeated node reports its real child count; any other node counts as one value,
		// so a singular field returns 1 even when unset.
		if (node instanceof ProtoRepeatedNode) {
			ProtoRepeatedNode repeatedNode = (ProtoRepeatedNode)node;
			return repeatedNode.getChildCount();
		} else {
			return 1;
		}
	}
}
