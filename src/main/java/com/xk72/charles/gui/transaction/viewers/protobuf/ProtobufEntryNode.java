/*
 * Leaf node holding one scalar field value, or one element of a repeated field or map entry,
 * together with its display text. The text is formatted once at construction and again after each
 * edit or reset. Edits parse the input against the field descriptor, mark the field as set, tell
 * the holding node about the change and oneof membership, and fire a change event through the
 * model. Clearing and resetting depend on the holder: repeat and map holders remove the node, and
 * other holders restore the field's default.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.ixvedor.session.SessionActions;
import com.google.protobuf.Descriptors;

public final class ProtobufEntryNode extends AbstractProtoNode implements ProtobufValueNode
{
	private final FieldHolderNode holder;

	private final Descriptors.FieldDescriptor fieldDescriptor;

	/**
	 * True when the value was present or has been edited; resetToDefault sets it back to false.
	 */
	private boolean isSet;
	private Object value;

	private String text;
    private ProtobufTreeTableModel treeModel;

    public ProtobufEntryNode(ProtobufTreeTableModel tree, FieldHolderNode holder, Descriptors.FieldDescriptor fieldDescriptor, String name, boolean isSet, Object value)
	{
		super(tree, holder, name);
		this.treeModel = tree;
		this.holder = holder;
		this.fieldDescriptor = fieldDescriptor;
		this.isSet = isSet;
		this.value = value;

		this.text = formatValue();
	}

	private String formatValue()
	{
		StringBuilder retval = new StringBuilder();
		// A null value shows as the literal "null" without consulting the descriptor.
		if (value == null) {
			retval.append("null");
		} else {
			retval.append(SessionActions.fieldValueToString(fieldDescriptor, value));
		}
		return retval.toString();
	}

	@Override
	public final String getTypeName()
	{
		return ProtobufTreeTableModel.describeType(fieldDescriptor);
	}

	@Override
	public final String getValueText()
	{
		return text;
	}

	@Override
	public final String getText()
	{
		return text;
	}

	@Override
	public final boolean isLeafNode()
	{
		return true;
	}

	@Override
	public final int getChildCount()
	{
		return 0;
	}

	@Override
	protected final ProtobufNode[] createChildren()
	{
		return ProtobufTreeTableModel.EMPTY_CHILDREN;
	}

	@Override
	public final boolean isContainer()
	{
		return isSet;
	}

	@Override
	public final Descriptors.FieldDescriptor getFieldDescriptor()
	{
		return fieldDescriptor;
	}

	@Override
	public final Object getValue()
	{
		return value;
	}

	/**
	 * Null input throws IllegalArgumentException; other input is parsed against the field
	 * descriptor, and a parse failure leaves the node unchanged.
	 */
	public final void setText(String input)
	{
		if (input == null) {
			throw new IllegalArgumentException();
		} else {
			Object fieldValue = SessionActions.parseFieldValue(fieldDescriptor, input);
			this.value = fieldValue;
			isSet = true;
			this.text = formatValue();
			// The holder clears its oneof before hearing of this field, and the oneof callback
			// runs only after the tree event, so setting one oneof member can unset its siblings.
			this.holder.clearOneof();
			this.holder.onFieldChanged(fieldDescriptor);
			this.treeModel.notifyNodeChanged(this, getPath());

			Descriptors.OneofDescriptor containingOneof = fieldDescriptor.getContainingOneof();
			if (containingOneof != null) {
				this.holder.onOneofChanged(containingOneof, fieldDescriptor);
			}
		}
	}

	public final boolean isRepeated()
	{
		return holder instanceof ProtobufRepeatNode;
	}

	public final boolean isEntry()
	{
		return holder instanceof MapEntryNode;
	}

	@Override
	public final void clear()
	{
		// Map entries and repeated elements are removed from their holder instead of being reset
		// to a default value.
		if (holder instanceof MapEntryNode) {
			MapEntryNode mapEntryNode = (MapEntryNode)holder;
			mapEntryNode.removeEntryNode(this);
		} else {
			if (holder instanceof ProtobufRepeatNode) {
				ProtobufRepeatNode repeatedNode = (ProtobufRepeatNode)holder;
				repeatedNode.deleteRepeat(this);
			} else {
				resetToDefault();
			}
		}
	}

	@Override
	public final void resetToDefault()
	{
		if (holder instanceof ProtobufRepeatNode) {
			ProtobufRepeatNode repeatedNode = (ProtobufRepeatNode)holder;
			repeatedNode.deleteRepeat(this);
		} else if (holder instanceof MapEntryNode) {
			MapEntryNode mapEntryNode = (MapEntryNode)holder;
			mapEntryNode.removeEntryNode(this);
		} else {
			// A singular field goes back to its descriptor default and is marked unset, and the
			// holder clears its oneof and calls clearAll before the tree event fires.
			this.value = fieldDescriptor.getDefaultValue();
			this.holder.clearOneof();
			holder.clearAll();
			isSet = false;
			this.text = formatValue();
			treeModel.notifyNodeChanged(this, getPath());
		}
	}

	public final void insertBefore()
	{
		// Insertion only applies to repeated elements; for any other holder these calls do
		// nothing.
		if (holder instanceof ProtobufRepeatNode) {
			ProtobufRepeatNode repeatedNode = (ProtobufRepeatNode)holder;
			repeatedNode.insertBefore(this);
		}
	}

	public final void insertAfter()
	{
		if (holder instanceof ProtobufRepeatNode) {
			ProtobufRepeatNode repeatedNode = (ProtobufRepeatNode)holder;
			repeatedNode.insertAfter(this);
		}
	}
}
