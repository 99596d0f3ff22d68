/*
 * Looks up a field's value, presence and repeated element count, each keyed by a protobuf field
 * descriptor.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

public interface FieldValueAccessor {

    Object getValue(Descriptors.FieldDescriptor field);

    boolean hasField(Descriptors.FieldDescriptor field);

    int getRepeatedCount(Descriptors.FieldDescriptor field);
}
