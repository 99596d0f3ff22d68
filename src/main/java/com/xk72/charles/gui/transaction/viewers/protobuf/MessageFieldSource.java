/*
 * Answers field reads, presence checks and repeated counts by passing each call to the matching
 * method of the wrapped Message. For an unset singular field, protobuf's getField returns that
 * field's default value.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

/**
 * FieldSource backed by a live {@link Message} — the decoded form.
 */
final class MessageFieldSource implements FieldValueAccessor {

    private Message message;
    private ProtobufFieldNode parent;

    MessageFieldSource(ProtobufFieldNode parent, Message message) {
        this.message = message;
    }

    @Override
    public final Object getValue(FieldDescriptor fieldDescriptor) {
        return message.getField(fieldDescriptor);
    }

    @Override
    public final boolean hasField(FieldDescriptor fieldDescriptor) {
        return message.hasField(fieldDescriptor);
    }

    @Override
    public final int getRepeatedCount(FieldDescriptor fieldDescriptor) {
        return message.getRepeatedFieldCount(fieldDescriptor);
    }

}
