package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.app.protobuf.ExtensionRegistryWrapper;

/**
 * Node for `google.protobuf.Any`.
 *
 * <p>Decodes the `value` bytes as the message type named by `type_url`. When that fails the
 * field is shown as it would be without decoding.
 */
public final class AnyMessageNode extends ProtoNumberNode {

    private final FieldDescriptor typeUrlField;
    private final FieldDescriptor valueField;

    private ProtobufTreeTableModel tree;

    public AnyMessageNode(ProtobufTreeTableModel tree, ExtensionRegistryWrapper context, FieldHolderNode parent, FieldDescriptor field, String fieldName, boolean isSet, Message message) {
        super(tree, context, parent, field, fieldName, isSet, message);
        this.tree = tree;

        Descriptor type = message.getDescriptorForType();
        // Either field is null when it is missing or not of the expected type, and each later use
        // checks for that.
        typeUrlField = findScalarField(FieldDescriptor.Type.STRING, type.findFieldByName("type_url"));
        valueField = findScalarField(FieldDescriptor.Type.BYTES, type.findFieldByName("value"));
    }

    // When the type URL changes, the value field is refreshed.
    @Override
    public final void onFieldChanged(FieldDescriptor updated) {
        super.onFieldChanged(updated);
        // The value bytes are decoded using the type URL, so a new URL means the value child must
        // be rebuilt.
        if (updated.equals(typeUrlField) && (valueField != null))
            refreshField(valueField);
    }

    @Override
    protected final ProtobufNode decodeAnyField(FieldDescriptor fieldDescriptor, String fieldName, FieldValueAccessor fs) {
        // decode the value bytes using the type URL; on any failure fall back to the parent's display
        if (fieldDescriptor.equals(valueField) && (typeUrlField != null)) {
            try {
                String typeUrl = (String)fs.getValue(typeUrlField);
                ByteString bytes = (ByteString)fs.getValue(fieldDescriptor);
                // Any failure, such as an unknown type URL or bytes that do not parse, falls back
                // to the plain bytes display.
                ProtobufSupport nested = tree.parseMessage(typeUrl, bytes);
                // The nested node uses the resolved context, since the embedded type may come from
                // a different schema.
                return tree.createNode(nested.getContext(), this, fieldDescriptor, fieldName, true, nested.getMessage());
            } catch (Exception ignore) {
                // fall through to parent behaviour
            }
        }
        return super.decodeAnyField(fieldDescriptor, fieldName, fs);
    }

    // The decoded value is serialized back to bytes.
    @Override
    protected final Object toByteStringValue(FieldDescriptor fieldDescriptor, ProtobufValueNode pv) {
        // Only a decoded message node is turned back into bytes; a plain bytes value goes through
        // the parent unchanged.
        if (fieldDescriptor.equals(valueField) && (pv instanceof ProtobufFieldNode)) {
            Message subMessage = (Message)pv.getValue();
            return subMessage.toByteString();
        }
        return super.toByteStringValue(fieldDescriptor, pv);
    }

}
