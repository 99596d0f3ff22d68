package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.protovalues.protovalues.FieldValues;
import com.app.protobuf.ProtobufContext;

import java.util.List;

/**
 * Holds one child per map entry; each child's label is the key text and its value is the entry
 * value.
 */
public final class MapEntryNode extends ProtobufCompositeNode implements ProtobufValue, ProtobufParent {

    private final FieldDescriptor keyDescriptor;
    private final FieldDescriptor valueDescriptor;

    private ProtobufTreeTableModel tree;

    public MapEntryNode(ProtobufTreeTableModel tree, ProtobufContext context, ProtobufFieldNode parent, FieldDescriptor mapDescriptor, FieldDescriptor keyDescriptor, FieldDescriptor valueDescriptor, String fieldName, List<MapEntryPair> mapEntryList) {
        super(tree, context, parent, mapDescriptor, fieldName);
        this.tree = tree;

        this.keyDescriptor = keyDescriptor;
        this.valueDescriptor = valueDescriptor;

        // A null list gives an empty map node.
        if (mapEntryList != null)
            for (MapEntryPair entry : mapEntryList)
                addChild(tree.createNode(context, this, valueDescriptor, FieldValues.fieldValueToString(keyDescriptor, entry.getKey()), true, entry.getValue()));
    }

    @Override
    public final String getTypeName() {
        return new StringBuilder("map<")
            .append(ProtobufTreeTableModel.access$1300(keyDescriptor))
            .append(", ")
            .append(ProtobufTreeTableModel.access$1300(valueDescriptor))
            .append(">")
            .toString();
    }

    public final FieldDescriptor getKeyDescriptor() {
        return keyDescriptor;
    }

    @Override
    public final String getValueSummary() {
        return getChildCount() + " entries";
    }

    /**
     * A new entry gets the key type's default value, such as 0 or the empty string, so several new
     * entries can share one key.
     */
    public final void addNewEntry() {
        String defaultKey = FieldValues.fieldValueToString(keyDescriptor, FieldValues.defaultValue(keyDescriptor));
        addNewChild(tree.createNode(getContext(), this, valueDescriptor, defaultKey));
    }

    public final void addEntryNode(ProtobufNode fieldNode) {
        insertChild(fieldNode);
    }

    @Override
    protected final String getChildLabel(int index) {
        // The child's edit value holds the key text, so editing it changes the key.
        return getChild(index).getEditValue();
    }

    // builds the map entry message from the child's key text and value
    @Override
    protected final Object createEntryMessage(ProtobufNode entryNode) {
        // The key is parsed back from the label text, so text that does not parse as the key type
        // fails here.
        Object key = FieldValues.parseFieldValue(keyDescriptor, entryNode.getEditValue());
        Object value = ((ProtobufValue)entryNode).getValue();

        // Builds an entry of the map field's own message type, with key and value set by their
        // descriptors.
        Message.Builder b = DynamicMessage.newBuilder(getFieldDescriptor().getMessageType());
        b.setField(keyDescriptor, key);
        b.setField(valueDescriptor, value);
        return b.build();
    }

}
