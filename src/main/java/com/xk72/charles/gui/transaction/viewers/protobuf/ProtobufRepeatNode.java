/*
 * Tree node for a repeated protobuf field. The constructor makes one child per list element
 * through the model, named by position "[0]", "[1]" and so on. The edit methods insert a new
 * default child, also built by the model, at the end or before or after an existing child, or
 * remove a child. Each child's value is read back through the ProtobufValueNode interface.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.app.protobuf.ExtensionRegistryWrapper;

import java.util.List;

public class ProtobufRepeatNode extends ProtoRepeatedNode implements ProtobufValueNode, FieldHolderNode {
    private ProtobufTreeTableModel model;

    /**
     * A null list leaves the node with no children. The counter gives each element its position
     * name, so a list of three values yields "[0]", "[1]" and "[2]".
     */
    public ProtobufRepeatNode(ProtobufTreeTableModel protobufTreeTableModel, ExtensionRegistryWrapper extensionRegistryWrapper, ProtobufFieldNode protobufFieldNode, Descriptors.FieldDescriptor fieldDescriptor, String s, List list) {
        super(protobufTreeTableModel, extensionRegistryWrapper, protobufFieldNode, fieldDescriptor, s);
        this.model = protobufTreeTableModel;
        if (list != null) {
            int i = 0;
            for (Object obj : list) {
                StringBuilder sb = new StringBuilder();
                int index = i;
                i++;
                addChildRaw(protobufTreeTableModel.createNode(extensionRegistryWrapper, this, getFieldDescriptor(), sb.append("[").append(index).append("]").toString(), true, obj));
            }
        }
    }

    @Override
    public String getTypeName() {
        return "repeated " + ProtobufTreeTableModel.describeType(getFieldDescriptor());
    }

    @Override
    public String getValueText() {
        return getChildCount() + " repeats";
    }

    /**
     * Appends at index getChildCount(), so a node with 3 children gains one named "[3]".
     */
    public final void addRepeat() {
        reindexChildren(getChildCount());
    }

    /**
     * Inserts a new default child in front of the given child.
     */
    public final void insertBefore(ProtobufNode protobufNode) {
        int indexOfChild = indexOfChild(protobufNode);
        if (indexOfChild >= 0) {
            reindexChildren(indexOfChild);
        }
    }

    /**
     * A child that is not found leaves the node unchanged; otherwise the new child goes at its
     * index plus one.
     */
    public final void insertAfter(ProtobufNode protobufNode) {
        int indexOfChild = indexOfChild(protobufNode);
        if (indexOfChild >= 0) {
            reindexChildren(indexOfChild + 1);
        }
    }

    /**
     * The new child is named from the insertion index, so inserting at 2 creates "[2]".
     */
    private void reindexChildren(int i) {
        insertChild(i, createChild("[" + i + "]"));
    }

    public final void deleteRepeat(ProtobufNode protobufNode) {
        removeChild(protobufNode);
    }

    protected ProtobufNode createChild(String str) {
        return this.model.createNode(getProtoContext(), this, getFieldDescriptor(), str);
    }

    @Override
    protected final String getChildName(int i) {
        return "[" + i + "]";
    }

    @Override
    protected final Object getChildValue(ProtobufNode protobufNode) {
        // Every child must implement ProtobufValueNode, or this cast fails.
        return ((ProtobufValueNode) protobufNode).getValue();
    }
}
