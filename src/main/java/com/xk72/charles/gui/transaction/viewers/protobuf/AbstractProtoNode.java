/*
 * Tree-table nodes share this base for their name, parent link, lazily built children and path.
 * Children come from the subclass's createChildren on the first getChildren call and are cached
 * until setChildren replaces them. getPath walks the parent chain to build the root-first array
 * that the owning ProtobufTreeTableModel needs when it fires change events. Renaming fires such an
 * event only when the name really changes. Editability comes from the model's read-only flag.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.renleto.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractProtoNode implements ProtobufNode
{
    /**
     * Cast from the constructor argument, so a parent must be an AbstractProtoNode or null; any
     * other ProtobufNode throws ClassCastException.
     */
    private final AbstractProtoNode parent;

    private String name;

    /**
     * Volatile so that a cached array, once built, is seen by other threads; two threads racing on
     * the first read may each call createChildren.
     */
    private volatile ProtobufNode[] children;

    private ProtobufTreeTableModel tree;

    public AbstractProtoNode(ProtobufTreeTableModel tree, ProtobufNode parent, String name)
    {
        this.tree = tree;
        this.children = null;
        this.parent = (AbstractProtoNode)parent;
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void setName(String name)
    {
        // Equal names, including both null, fire no event, so redundant edits do not repaint the
        // tree.
        if (!ObjectUtils.equalsSafe(this.name, name)) {
            this.name = name;
            tree.notifyNodeChanged(this, getPath());
        }
    }

    public final ProtobufNode getParent()
    {
        return parent;
    }

    protected abstract ProtobufNode[] createChildren();

    protected final ProtobufNode[] getChildren()
    {
        // The first access builds the array; an empty array stays cached and is not rebuilt.
        if (children == null) {
            children = createChildren();
        }
        return children;
    }

    protected final void setChildren(ProtobufNode[] nodes)
    {
        children = nodes;
    }

    @Override
    public ProtobufNode getChild(int index)
    {
        ProtobufNode[] children = getChildren();
        // Out-of-range indexes, negative or past the end, give null instead of throwing.
        if (index < 0 || index >= children.length) {
            return null;
        } else {
            return children[index];
        }
    }

    /**
     * For root R with child A and grandchild B, B.getPath() returns [R, A, B].
     */
    protected final Object[] getPath()
    {
        List<Object> list = new ArrayList<Object>();
        collectPath(list);
        return list.toArray();
    }

    @Override
    public String getText()
    {
        return getValueText();
    }

    @Override
    public boolean isLeafNode()
    {
        return getChildCount() == 0;
    }

    @Override
    public String getEditValue()
    {
        return name;
    }

    @Override
    public boolean isEditable()
    {
        return !tree.isReadOnly();
    }

    private void collectPath(List<Object> list)
    {
        // Recursing before adding puts ancestors first, so the array ends with this node.
        if (parent != null) {
            parent.collectPath(list);
        }
        list.add(this);
    }
}
