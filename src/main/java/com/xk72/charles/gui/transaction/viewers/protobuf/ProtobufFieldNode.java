/*
 * Represents one protobuf message as a tree node. Its children are built from the stored message,
 * and its live value is rebuilt from those children. createChildren makes a map, repeated or
 * single-value node for each listed field and records it in fieldNodes by descriptor; getValue
 * reads the children back into a DynamicMessage of the same type. Edits travel upward:
 * onFieldChanged marks this node set and tells the parent, clearOneof walks up resetting competing
 * oneof members, and structural changes fire a structure-changed event on the tree.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.app.protobuf.ExtensionRegistryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Node for a message value: one child per field, plus one for unknown fields. A read-only tree
 * lists only the fields that are present; an editable tree lists every field of the type.
 */
public class ProtobufFieldNode extends AbstractProtoNode implements ProtobufValueNode, FieldHolderNode
{
	private final ProtobufTreeTableModel tree;
	private final ExtensionRegistryWrapper context;
	private final FieldHolderNode parent;
	/**
	 * The field this message fills in its parent. It may be null, and getTypeName and clearOneof
	 * check for that.
	 */
	private final Descriptors.FieldDescriptor fieldDescriptor;
	/**
	 * Taken from the message at construction, so it stays fixed when message is later replaced;
	 * the constructor therefore needs a non-null message.
	 */
	private final Descriptors.Descriptor descriptor;

	/**
	 * Reported by isContainer, so the parent's getValue writes this field only while it is true.
	 * resetToDefault clears it and onFieldChanged sets it.
	 */
	private boolean isSet;
	/**
	 * Only the source children are built from; getValue never reads it.
	 */
	private Message message;

	/**
	 * Lets getFieldNode and refreshField find a field's node. It is emptied at each rebuild so it
	 * never holds nodes from an older child list.
	 */
	private final Map<Descriptors.FieldDescriptor, ProtobufNode> fieldNodes = new HashMap<Descriptors.FieldDescriptor, ProtobufNode>();

	public ProtobufFieldNode(ProtobufTreeTableModel tree, ExtensionRegistryWrapper context, FieldHolderNode parent, Descriptors.FieldDescriptor fieldDescriptor, String name, boolean isSet, Message message)
	{
		super(tree, parent, name);
		this.tree = tree;
		this.context = context;
		this.parent = parent;
		this.fieldDescriptor = fieldDescriptor;
		this.descriptor = message.getDescriptorForType();
		this.isSet = isSet;
		this.message = message;
	}

	public final void buildChildList()
	{
		setChildren(createChildren());
	}

	@Override
	protected final ProtobufNode[] createChildren()
	{
		fieldNodes.clear();
		List<ProtobufNode> children = new NullSkippingNodeList(this);
		FieldValueAccessor source = new MessageFieldSource(this, message);

		// descriptor.getFields lists no extensions, so the extensions the message has set are
		// appended from getAllFields.
		List<Descriptors.FieldDescriptor> fields = new ArrayList<Descriptors.FieldDescriptor>(descriptor.getFields());
		for (Descriptors.FieldDescriptor field : message.getAllFields().keySet()) {
			if (field.isExtension()) {
				fields.add(field);
			}
		}

		for (Descriptors.FieldDescriptor field : fields) {
			// A repeated field counts as present when it has at least one element. Example: fields
			// a (set) and b (unset) give one child when read-only and two when editable.
			boolean present = field.isRepeated() ? source.getRepeatedCount(field) > 0 : source.hasField(field);
			if (present || !tree.isReadOnly()) {
				ProtobufNode node = createFieldNode(field, source);
				fieldNodes.put(field, node);
				children.add(node);
			}
		}

		// The unknown-fields node is added only when the set has entries.
		if (message.getUnknownFields().asMap().size() > 0) {
			children.add(new UnknownFieldSetNode(tree, this, "Unknown Fields", "Unknown", message.getUnknownFields()));
		}
		return children.toArray(new ProtobufNode[children.size()]);
	}

	private ProtobufNode createFieldNode(Descriptors.FieldDescriptor field, FieldValueAccessor source)
	{
		// An extension is shown by its full name in brackets, for example "[pkg.ext]"; any other
		// field by its short name.
		String name = field.isExtension() ? "[" + field.getFullName() + "]" : field.getName();
		// A map field's value is a list of entry messages, and each entry's key and value fields
		// become one KeyValuePair.
		if (field.isMapField()) {
			Descriptors.FieldDescriptor keyDescriptor = field.getMessageType().findFieldByName("key");
			Descriptors.FieldDescriptor valueDescriptor = field.getMessageType().findFieldByName("value");
			List<KeyValuePair> entries = new ArrayList<KeyValuePair>();
			for (Object entry : (List<?>) source.getValue(field)) {
				Message entryMessage = (Message) entry;
				entries.add(new KeyValuePair<Object, Object>(entryMessage.getField(keyDescriptor), entryMessage.getField(valueDescriptor)));
			}
			return new MapEntryNode(tree, context, this, field, keyDescriptor, valueDescriptor, name, entries);
		} else if (field.isRepeated()) {
			return new ProtobufRepeatNode(tree, context, this, field, name, (List<?>) source.getValue(field));
		} else {
			return decodeAnyField(field, name, source);
		}
	}

	/**
	 * Builds the node of a singular field; subclasses may decode the value into something richer.
	 */
	protected ProtobufNode decodeAnyField(Descriptors.FieldDescriptor field, String name, FieldValueAccessor source)
	{
		return tree.createNode(context, this, field, name, source.hasField(field), source.getValue(field));
	}

	/**
	 * The value a bytes field takes from its node; subclasses that decode bytes encode them here.
	 */
	protected Object toByteStringValue(Descriptors.FieldDescriptor field, ProtobufValueNode node)
	{
		return node.getValue();
	}

	/**
	 * A null node gives null, which getValue then skips. Bytes fields go through toByteStringValue
	 * so subclasses can re-encode a value they decoded.
	 */
	final Object valueOf(Descriptors.FieldDescriptor field, ProtobufValueNode node)
	{
		if (node == null) {
			return null;
		}
		if (field.getType() == Descriptors.FieldDescriptor.Type.BYTES) {
			return toByteStringValue(field, node);
		}
		return node.getValue();
	}

	public final ProtobufValueNode getFieldNode(Descriptors.FieldDescriptor field)
	{
		// getChildren is called first, because fieldNodes is filled only by createChildren.
		getChildren();
		ProtobufNode node = fieldNodes.get(field);
		// A field with no node, or a node that is not a ProtobufValueNode, gives null.
		return node instanceof ProtobufValueNode ? (ProtobufValueNode) node : null;
	}

	/**
	 * Rebuilds the node of one field from the current value, e.g. after a field it depends on
	 * changed.
	 */
	public final void refreshField(Descriptors.FieldDescriptor field)
	{
		ProtobufNode[] children = getChildren();
		ProtobufNode old = fieldNodes.get(field);
		for (int i = 0; i < children.length; i++) {
			if (children[i] == old) {
				// The old node's slot is matched by identity and replaced in place. The new node
				// is built from getValue, the message as the children now hold it, not from the
				// stored message.
				ProtobufNode node = createFieldNode(field, new MessageFieldSource(this, (Message) getValue()));
				children[i] = node;
				fieldNodes.put(field, node);
				tree.fireStructureChanged(tree, getPath(), null, null);
				return;
			}
		}
	}

	public final boolean isRepeated()
	{
		// True when this message is an element of a repeated field, not when its own field is
		// repeated.
		return parent instanceof ProtobufRepeatNode;
	}

	public final void insertBefore()
	{
		((ProtobufRepeatNode) parent).insertBefore(this);
	}

	public final void insertAfter()
	{
		((ProtobufRepeatNode) parent).insertAfter(this);
	}

	public final boolean isMapEntry()
	{
		return parent instanceof MapEntryNode;
	}

	public final boolean hasUnknownFields()
	{
		// True only when the last build added the unknown-fields node.
		for (ProtobufNode child : getChildren()) {
			if (child instanceof UnknownFieldSetNode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the fields the schema does not describe and marks this message changed.
	 */
	public final void clearUnknownFields()
	{
		// Takes the current value from the children, swaps in an empty unknown-field set, and
		// rebuilds from that.
		message = ((Message) getValue()).toBuilder().setUnknownFields(UnknownFieldSet.getDefaultInstance()).build();
		buildChildList();
		tree.fireStructureChanged(tree, getPath(), null, null);
		if (parent != null) {
			// clearOneof runs before onFieldChanged, so oneof siblings are reset before the parent
			// marks itself set.
			parent.clearOneof();
			parent.onFieldChanged(fieldDescriptor);
		}
	}

	public final void refreshChildren()
	{
		// Stores the value the children now hold and builds fresh nodes from it.
		message = (Message) getValue();
		buildChildList();
		tree.fireStructureChanged(tree, getPath(), null, null);
	}

	@Override
	public final int getChildCount()
	{
		return getChildren().length;
	}

	@Override
	public final String getTypeName()
	{
		return fieldDescriptor != null ? ProtobufTreeTableModel.describeType(fieldDescriptor) : descriptor.getFullName();
	}

	@Override
	public final String getValueText()
	{
		return describeValue();
	}

	/**
	 * The Value column text; a plain message has none.
	 */
	protected String describeValue()
	{
		return null;
	}

	@Override
	public final String getText()
	{
		// Prints the current value, rebuilt from the children, in protobuf text format.
		return TextFormat.printer().printToString((Message) getValue());
	}

	@Override
	public final boolean isContainer()
	{
		// Here "container" means the field is set, not that the node has children.
		return isSet;
	}

	@Override
	public final Descriptors.FieldDescriptor getFieldDescriptor()
	{
		return fieldDescriptor;
	}

	/**
	 * The message as the children now hold it; unset fields are left out.
	 */
	@Override
	public final Object getValue()
	{
		// A new message is built on every call, so the cost grows with the size of the subtree.
		Message.Builder builder = DynamicMessage.newBuilder(descriptor);
		for (ProtobufNode child : getChildren()) {
			if (child instanceof ProtobufValueNode) {
				ProtobufValueNode node = (ProtobufValueNode) child;
				Descriptors.FieldDescriptor field = node.getFieldDescriptor();
				// Only set fields are written. The unset fields an editable tree lists therefore
				// stay out of the value.
				if (field != null && node.isContainer()) {
					Object value = valueOf(field, node);
					if (value != null) {
						builder.setField(field, value);
					}
				}
			} else if (child instanceof UnknownFieldSetNode) {
				// The unknown-fields node's set is carried back into the rebuilt message.
				builder.setUnknownFields(((UnknownFieldSetNode) child).getUnknownFieldSet());
			}
		}
		return builder.build();
	}

	@Override
	public final void clear()
	{
		resetToDefault();
	}

	@Override
	public final void resetToDefault()
	{
		// The message becomes the type's default and isSet turns false, so the parent's getValue
		// now leaves this field out.
		message = DynamicMessage.getDefaultInstance(descriptor);
		isSet = false;
		buildChildList();
		tree.fireStructureChanged(tree, getPath(), null, null);
		if (parent != null) {
			// Tells the parent to refresh; a ProtobufFieldNode parent only sends a node-changed
			// notice.
			parent.clearAll();
		}
	}

	/**
	 * A change below makes this message the chosen member of a oneof it belongs to.
	 */
	@Override
	public void clearOneof()
	{
		if (parent != null) {
			// The parent is handled first, so every ancestor becomes the chosen member of its own
			// oneof before this field's siblings are reset.
			parent.clearOneof();
			Descriptors.OneofDescriptor oneof = fieldDescriptor != null ? fieldDescriptor.getContainingOneof() : null;
			if (oneof != null) {
				parent.onOneofChanged(oneof, fieldDescriptor);
			}
		}
	}

	@Override
	public void onFieldChanged(Descriptors.FieldDescriptor field)
	{
		// Marks this node set, then reports its own descriptor upward, so editing a.b.c marks b
		// and a as set.
		isSet = true;
		if (parent != null) {
			parent.onFieldChanged(fieldDescriptor);
		}
		tree.notifyNodeChanged(this, getPath());
	}

	@Override
	public final void clearAll()
	{
		// Only sends a change notice; no children are cleared.
		tree.notifyNodeChanged(this, getPath());
	}

	/**
	 * Resets the other members of the oneof once field became its choice.
	 */
	@Override
	public final void onOneofChanged(Descriptors.OneofDescriptor oneof, Descriptors.FieldDescriptor field)
	{
		// Example: for oneof {x, y}, choosing y resets x if x is set. The chosen field, unset
		// members, and members without a node are skipped.
		for (Descriptors.FieldDescriptor member : oneof.getFields()) {
			ProtobufValueNode node = getFieldNode(member);
			if (!member.equals(field) && node != null && node.isContainer()) {
				node.resetToDefault();
			}
		}
	}
}
