/*
 * Adapts a tree of ProtobufNode objects to the property tree-table base class, converting its
 * callbacks into calls on the nodes. Nodes come from createNode: message values become field
 * nodes, with special classes for the Any, Duration and Timestamp well-known types, and other
 * values become ProtobufEntryNode leaves. The root is either a list over all decoded messages or a
 * node for the first message. Nodes call back into the model for read-only checks and change
 * events.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.ixvedor.session.SessionActions;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Duration;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractPropertyTreeModel;
import com.app.protobuf.ExtensionRegistryWrapper;

public class ProtobufTreeTableModel extends AbstractPropertyTreeModel
{
	public static final ProtobufNode[] EMPTY_CHILDREN = new ProtobufNode[0];

	private final ClassLoaderHolder descriptors;
	private final boolean readOnly;

	protected final ProtobufNode createNode(ExtensionRegistryWrapper context, FieldHolderNode parent, Descriptors.FieldDescriptor fieldDescriptor, String name) {
		// A new field starts as set: a message field gets the empty DynamicMessage of its type,
		// and any other field gets SessionActions.defaultValue.
		return createNode(
				context,
				parent,
				fieldDescriptor,
				name,
				true,
				fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE ? DynamicMessage.getDefaultInstance(fieldDescriptor.getMessageType()) : SessionActions.defaultValue(fieldDescriptor)
		);
	}

	protected final ProtobufNode createNode(ExtensionRegistryWrapper context, FieldHolderNode parent, Descriptors.FieldDescriptor fieldDescriptor, String name, boolean isSet, Object value)
	{
		if (value instanceof Message) {
			Message message = (Message)value;
			ProtobufFieldNode node;
			// Types are matched by full protobuf name, so a dynamic message of type
			// google.protobuf.Any is also recognised as Any.
			if (message.getDescriptorForType().getFullName().equals(Any.getDescriptor().getFullName())) {
				node = new AnyMessageNode(this, context, parent, fieldDescriptor, name, isSet, message);
			} else if (message.getDescriptorForType().getFullName().equals(Duration.getDescriptor().getFullName())) {
				node = new ProtoDurationNode(this, context, parent, fieldDescriptor, name, isSet, message);
			} else if (message.getDescriptorForType().getFullName().equals(Timestamp.getDescriptor().getFullName())) {
				node = new TimestampNode(this, context, parent, fieldDescriptor, name, isSet, message);
			} else {
				node = new ProtobufFieldNode(this, context, parent, fieldDescriptor, name, isSet, message);
			}
			// Child nodes are built right after construction, before the node is returned to the
			// caller.
			node.buildChildList();
			return node;
		} else {
			return new ProtobufEntryNode(this, parent, fieldDescriptor, name, isSet, value);
		}
	}

	/**
	 * For example, an enum field of type pkg.Color gives "Enum pkg.Color", a message field gives
	 * its full name, and an int32 field gives "int32".
	 */
	static String describeType(Descriptors.FieldDescriptor fieldDescriptor) {
		Descriptors.FieldDescriptor.Type type = fieldDescriptor.getType();
		if (type == Descriptors.FieldDescriptor.Type.ENUM) {
			return "Enum " + fieldDescriptor.getEnumType().getFullName();
		} else if (type == Descriptors.FieldDescriptor.Type.MESSAGE) {
			return fieldDescriptor.getMessageType().getFullName();
		} else {
			return fieldDescriptor.getType().name().toLowerCase();
		}
	}

	public ProtobufTreeTableModel(ProtobufViewer viewer) {
		// Models built through this constructor are always read-only.
		this(viewer, true);
	}

	protected ProtobufTreeTableModel(ProtobufViewer viewer, boolean readOnly) {
		super(null);

		// Fields are assigned before createRoot because the new nodes call back into this model.
		this.descriptors = new ClassLoaderHolder(viewer.getContext());
		this.readOnly = readOnly;

		this.root = createRoot(viewer);
	}

	private ProtobufNode createRoot(ProtobufViewer viewer) {
		// A complete viewer lists all its messages under one root; otherwise the root is the first
		// message alone, and with no messages the null value becomes a ProtobufEntryNode leaf.
		if (viewer.isComplete()) {
			return new DelimitedMessageListNode(
					this,
					viewer.getRootNode(),
					"",
					viewer.getDescriptor(),
					viewer.getMessages()
			);
		} else {
			return createNode(
					viewer.getRootNode(),
					null,
					null,
					"",
					true,
					viewer.getFirstMessage()
			);
		}
	}

	protected final boolean isReadOnly()
	{
		return readOnly;
	}

	private void notifyRootChanged()
	{
		// A structure event with the root as the whole path tells listeners to reload the entire
		// tree.
		this.fireStructureChanged(this, new Object[] { root }, null, null);
	}

	private void notifyPathChanged(Object[] path)
	{
		this.fireStructureChanged(this, path, null, null);
	}

	// lets the node classes of this package reach the inherited protected notification
	final void notifyNodeChanged(Object node, Object[] path)
	{
		this.fireNodesChanged(node, path, null, null);
	}

	@Override
	protected final String getTypeName(Object object)
	{
		String typeName = ((ProtobufNode)object).getTypeName();
		// Nodes that return null fall back to the base class's type name.
		if (typeName == null) {
			return super.getTypeName(object);
		}
		return typeName;
	}

	@Override
	protected final Object formatValue(Object object)
	{
		return ((ProtobufNode)object).getValueText();
	}

	@Override
	public boolean isLeaf(Object object)
	{
		return ((ProtobufNode)object).isLeafNode();
	}

	@Override
	protected final Object getChildValue(Object parent, int index)
	{
		return ((ProtobufNode)parent).getChild(index);
	}

	@Override
	protected final int countChildren(Object parent)
	{
		return ((ProtobufNode)parent).getChildCount();
	}

	/**
	 * Decoding is delegated to the descriptor holder built from the viewer's descriptor file set.
	 */
	public final ProtobufSupport parseMessage(String typeName, ByteString byteString)
	{
		return descriptors.parseMessage(typeName, byteString);
	}
}
