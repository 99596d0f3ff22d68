/*
 * Fixed leaf node showing a given type name and text; it has no children, and clear leaves it
 * unchanged.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public final class StringFieldNode extends AbstractProtoNode
{
	private final String typeName;
	/**
	 * Final and with no setter, so the shown text stays as given at construction.
	 */
	private final String text;
    private ProtobufTreeTableModel treeModel;

    public StringFieldNode(ProtobufTreeTableModel treeModel, ProtobufNode parent, String name, String typeName, String text)
	{
		super(treeModel, parent, name);
		this.typeName = typeName;
		this.text = text;
	}

	@Override
	public final String getTypeName()
	{
		return typeName;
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
	public final void clear()
	{
	}
}
