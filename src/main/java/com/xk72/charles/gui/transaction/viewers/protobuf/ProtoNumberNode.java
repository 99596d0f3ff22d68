/*
 * Base for nodes whose text is built from numeric sub-fields of a message: subclasses pick
 * descriptors with findScalarField and read current values with getNumberValue.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.app.protobuf.ExtensionRegistryWrapper;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;

public abstract class ProtoNumberNode extends ProtobufFieldNode {
  private ProtobufTreeTableModel treeModel;

  public ProtoNumberNode(ProtobufTreeTableModel treeModel, ExtensionRegistryWrapper context, FieldHolderNode parent, FieldDescriptor field, String label, boolean isSet, Message message) {
    super(treeModel, context, parent, field, label, isSet, message);
  }

  /**
   * Returns the descriptor only if it has the given type and is neither repeated nor an extension;
   * otherwise null.
   */
  protected static FieldDescriptor findScalarField(Type fieldType, FieldDescriptor test) {
    if (test.getType() == fieldType && !test.isExtension() && !test.isRepeated()) {
      return test;
    }
    return null;
  }

  protected final Number getNumberValue(FieldDescriptor field) {
    ProtobufValueNode value = getFieldNode(field);
    // Null when getFieldNode finds no node; otherwise the node's value must be a Number or the
    // cast fails.
    return value == null ? null : (Number) value.getValue();
  }
}
