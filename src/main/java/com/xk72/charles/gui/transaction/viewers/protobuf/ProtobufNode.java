package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * A row of the protobuf tree: its label, the Type and Value column texts and its children.
 */
public interface ProtobufNode
{
	String getName();

	void setName(String name);

	ProtobufNode getChild(int index);

	int getChildCount();

	boolean isLeafNode();

	String getTypeName();

	String getValueText();

	/**
	 * The full text of the node, for copying and for the cell editor.
	 */
	String getText();

	/**
	 * The label text an editor starts from, such as a map entry's key.
	 */
	String getEditValue();

	boolean isEditable();

	/**
	 * For a message node, this resets the value to the type's default and marks it unset.
	 */
	void clear();
}
