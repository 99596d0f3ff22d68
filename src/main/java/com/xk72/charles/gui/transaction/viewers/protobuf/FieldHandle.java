/*
 * Exposes one protobuf field's descriptor, value and set state, with a refresh operation.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

public interface FieldHandle {

    Descriptors.FieldDescriptor getDescriptor();

    void refresh();

    Object getValue();

    boolean isSet();
}
