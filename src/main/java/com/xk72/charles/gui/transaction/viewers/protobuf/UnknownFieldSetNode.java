/*
 * Read-only tree node for a protobuf UnknownFieldSet. It has one UnknownFieldNode child per field
 * number, created by createChildren into an array sized by getChildCount. The node's text is the
 * text-format dump of the whole set. refreshParent asks an enclosing field node to rebuild its
 * children.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.util.Iterator;
import java.util.Map;

public final class UnknownFieldSetNode extends AbstractProtoNode {

    private final UnknownFieldSet unknownFields;
    private final String name;

    private ProtobufTreeTableModel tree;

    public UnknownFieldSetNode(ProtobufTreeTableModel tree, ProtobufNode parent, String label, String name, UnknownFieldSet ufs) {
        super(tree, parent, label);
        this.tree = tree;
        this.name = name;
        unknownFields = ufs;
    }

    @Override
    public final String getTypeName() {
        return name;
    }

    @Override
    public final String getValueText() {
        // The node has no value text of its own, and its content shows through its children and
        // getText.
        return null;
    }

    @Override
    public final String getText() {
        // The output is the text-format dump, with fields named by their numbers because no
        // descriptor is available.
        return TextFormat.printer().printToString(unknownFields);
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final int getChildCount() {
        // The count comes from the same asMap view that createChildren iterates, so the array size
        // and the number of entries agree.
        return unknownFields.asMap().size();
    }

    @Override
    protected final ProtobufNode[] createChildren() {
        ProtobufNode[] nodes = new ProtobufNode[getChildCount()];
        int i = 0;

        // each child is labelled with its field number
        Iterator<Map.Entry<Integer, Field>> fieldIt = unknownFields.asMap().entrySet().iterator();
        while (fieldIt.hasNext()) {
            Map.Entry<Integer, Field> entry = fieldIt.next();
            // Each child's label is the field number in decimal, so field 5 gets the label "5".
            nodes[i++] = new UnknownFieldNode(tree, this, String.valueOf(entry.getKey()), entry.getValue());
        }

        return nodes;
    }

    public final UnknownFieldSet getUnknownFieldSet() {
        return unknownFields;
    }

    // read-only: there is nothing to reset
    @Override
    public final void clear() {
    }

    // asks a parent field node to refresh its children
    public final void refreshParent() {
        ProtobufNode parent = getParent();
        // Parents of any other type are ignored, so nothing is refreshed for them.
        if (parent instanceof ProtobufFieldNode)
            ((ProtobufFieldNode)parent).refreshChildren();
    }
}
