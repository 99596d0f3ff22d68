/*
 * Presents a protobuf map field as a repeated node whose children are value nodes, each named by
 * its key as text. The constructor turns each KeyValuePair into a child through the tree's node
 * factory. getChildValue rebuilds an entry message by parsing a child's edit text back into a key
 * and pairing it with the child's value. The key text therefore lives only in the child node:
 * getChildName reads it back from there, and addNewEntry seeds it with the key type's default
 * value.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.ixvedor.session.SessionActions;
import com.app.protobuf.ExtensionRegistryWrapper;

import java.util.List;

public final class MapEntryNode extends ProtoRepeatedNode {

    private final FieldDescriptor keyDescriptor;
    private final FieldDescriptor valueDescriptor;

    private ProtobufTreeTableModel tree;

    public MapEntryNode(ProtobufTreeTableModel tree, ExtensionRegistryWrapper context, ProtobufFieldNode parent, FieldDescriptor mapDescriptor, FieldDescriptor keyDescriptor, FieldDescriptor valueDescriptor, String fieldName, List<KeyValuePair> mapEntryList) {
        super(tree, context, parent, mapDescriptor, fieldName);
        this.tree = tree;

        this.keyDescriptor = keyDescriptor;
        this.valueDescriptor = valueDescriptor;

        // A null list gives an empty map with no children. Otherwise each entry's key is rendered
        // with fieldValueToString and becomes the child's name.
        if (mapEntryList != null)
            for (KeyValuePair entry : mapEntryList)
                addChildRaw(tree.createNode(context, this, valueDescriptor, SessionActions.fieldValueToString(keyDescriptor, entry.getKey()), true, entry.getValue()));
    }

    @Override
    public final String getTypeName() {
        // Builds the text map<K, V> from the describeType output for the key descriptor and the
        // value descriptor.
        return new StringBuilder("map<")
            .append(ProtobufTreeTableModel.describeType(keyDescriptor))
            .append(", ")
            .append(ProtobufTreeTableModel.describeType(valueDescriptor))
            .append(">")
            .toString();
    }

    public final FieldDescriptor getKeyDescriptor() {
        return keyDescriptor;
    }

    @Override
    public final String getValueText() {
        // The text is the child count with a fixed suffix, so three children give "3 entries".
        return getChildCount() + " entries";
    }

    public final void addNewEntry() {
        // The new child's key is the key type's default value as text. Nothing here checks whether
        // a child with that key already exists.
        String defaultKey = SessionActions.fieldValueToString(keyDescriptor, SessionActions.defaultValue(keyDescriptor));
        appendChild(tree.createNode(getProtoContext(), this, valueDescriptor, defaultKey));
    }

    public final void addEntryNode(ProtobufNode fieldNode) {
        appendChild(fieldNode);
    }

    public final void removeEntryNode(ProtobufNode fieldNode) {
        removeChild(fieldNode);
    }

    @Override
    protected final String getChildName(int index) {
        return getChild(index).getEditValue();
    }

    // builds the map entry message from the child's key text and value
    @Override
    protected final Object getChildValue(ProtobufNode entryNode) {
        // The key text is parsed back into a typed value for the key field. The cast requires
        // every child to be a ProtobufValueNode.
        Object key = SessionActions.parseFieldValue(keyDescriptor, entryNode.getEditValue());
        Object value = ((ProtobufValueNode)entryNode).getValue();

        // The builder is for the map field's entry message type, which holds the key field and the
        // value field.
        Message.Builder b = DynamicMessage.newBuilder(getFieldDescriptor().getMessageType());
        b.setField(keyDescriptor, key);
        b.setField(valueDescriptor, value);
        return b.build();
    }

}
