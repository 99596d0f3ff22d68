package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.app.protobuf.ExtensionRegistryWrapper;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;

import java.util.List;

/**
 * Node implementation which holds a list of delimited Protocol Buffers messages of a single message type.
 */
public final class DelimitedMessageListNode extends ProtobufRepeatNode {
  // The descriptor used to create child nodes
  private final Descriptor messageDescriptor;
  private ProtobufTreeTableModel treeModel;

  /**
   * Create a list node.
   *
   * @param treeModel         the Tree Model for the Protobuf data
   * @param registry          the protobuf context
   * @param label             the label for the node
   * @param messageDescriptor the message type information
   * @param childList         the list of children
   */
  public DelimitedMessageListNode(ProtobufTreeTableModel treeModel, ExtensionRegistryWrapper registry, String label, Descriptor messageDescriptor, List childList) {
    // Null parent and field: this list is not tied to any field of an enclosing message.
    super(treeModel, registry, null, null, label, childList);
    this.messageDescriptor = messageDescriptor;
    // Kept so new child message nodes can be created through the model.
    this.treeModel = treeModel;
  }

  @Override
  public final String getTypeName() {
    return "Delimited Message List";
  }

  @Override
  public final String getValueText() {
    return getChildCount() + " messages";
  }

  /**
   * This field type does not make use of oneof so this is a no-op.
   */
  @Override
  public final void clearOneof() {
  }

  /**
   * With no enclosing message there is nothing to notify of field changes.
   */
  @Override
  public final void onFieldChanged(FieldDescriptor field) {
  }

  /**
   * Create a child message node holding an empty message of this list's type.
   */
  @Override
  protected final ProtobufNode createChild(String label) {
    // Each new child starts as an empty message of the list's type and is created editable.
    DynamicMessage message = DynamicMessage.getDefaultInstance(messageDescriptor);
    return treeModel.createNode(getProtoContext(), this, null, label, true, message);
  }
}
