/*
 * Holds the elements of a repeated protobuf field as an ordered child list and keeps the tree view
 * in step with it. insertChild, setChildAt, removeChild and resetToDefault each change the list,
 * call clearOneof and fire the matching tree model event. insertChild and setChildAt also report
 * onFieldChanged for the mapped field. Where positions shift, later children are renamed through
 * the subclass's getChildName. getValue rebuilds the field value from the children through
 * getChildValue.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.app.protobuf.ExtensionRegistryWrapper;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for ProtobufNode implementations that represent a repeated field. The children of this node are
 * the individual elements of the field.
 */
public abstract class ProtoRepeatedNode extends AbstractProtoNode implements ProtobufValueNode, FieldHolderNode {
  private final ExtensionRegistryWrapper registry;
  private final ProtobufFieldNode parentNode;
  private final FieldDescriptor mappedField;
  private final List<ProtobufNode> children;
  private ProtobufTreeTableModel treeModel;

  public ProtoRepeatedNode(ProtobufTreeTableModel treeModel, ExtensionRegistryWrapper registry, ProtobufFieldNode parentNode, FieldDescriptor mappedField, String label) {
    super(treeModel, parentNode, label);
    this.treeModel = treeModel;
    this.registry = registry;
    this.parentNode = parentNode;
    this.mappedField = mappedField;
    this.children = new ArrayList<ProtobufNode>(4);
  }

  public final ExtensionRegistryWrapper getProtoContext() {
    return registry;
  }

  @Override
  public final String getEditValue() {
    return null;
  }

  @Override
  public final boolean isEditable() {
    return false;
  }

  @Override
  public final int getChildCount() {
    return children.size();
  }

  @Override
  public final ProtobufNode getChild(int index) {
    return children.get(index);
  }

  public final int indexOfChild(ProtobufNode node) {
    return children.indexOf(node);
  }

  @Override
  public final void clear() {
    resetToDefault();
  }

  @Override
  public final void resetToDefault() {
    // Nothing happens on an empty list, so no empty removal event is fired. All children go at
    // once, so the removed indices are simply 0 to n-1, e.g. {0, 1, 2} for three children. The
    // list is cleared before the event is fired, and the parent, when present, is told to clear
    // all.
    if (!children.isEmpty()) {
      Object[] removed = children.toArray();
      int[] removedIndices = new int[removed.length];
      for (int i = 0; i < removedIndices.length; i++) {
        removedIndices[i] = i;
      }
      children.clear();
      clearOneof();
      if (parentNode != null)
        parentNode.clearAll();
      treeModel.fireNodesRemoved(this, getPath(), removedIndices, removed);
    }
  }

  protected final void appendChild(ProtobufNode node) {
    insertChild(children.size(), node);
  }

  /**
   * Add a child without sending any tree model events.
   */
  protected final void addChildRaw(ProtobufNode node) {
    // It also skips clearOneof, onFieldChanged and renaming, so the tree and parent learn nothing
    // of the new child.
    children.add(node);
  }

  /**
   * Later children shift up, so renaming starts at index + 1: inserting at 1 into three children
   * renames the ones now at 2 and 3.
   */
  protected final void insertChild(int index, ProtobufNode node) {
    children.add(index, node);
    clearOneof();
    onFieldChanged(mappedField);
    treeModel.fireNodesInserted(this, getPath(), new int[] {index}, new Object[] {node});
    reindexChildren(index + 1);
  }

  /**
   * Replacing keeps every position, so no renaming is needed and a change event is fired rather
   * than an insert or remove.
   */
  private void setChildAt(int index, ProtobufNode node) {
    children.set(index, node);
    clearOneof();
    onFieldChanged(mappedField);
    treeModel.fireNodesChanged(this, getPath(), new int[] {index}, new Object[] {node});
  }

  /**
   * Removing index 1 of four children shifts the former 2 and 3 down, so renaming starts at the
   * removed index. A node not in the list raises IllegalStateException.
   */
  protected final void removeChild(ProtobufNode node) {
    int index = children.indexOf(node);
    if (index >= 0) {
      children.remove(index);
      clearOneof();
      treeModel.fireNodesRemoved(this, getPath(), new int[] {index}, new Object[] {node});
      reindexChildren(index);
    } else {
      throw new IllegalStateException("Attempted to remove child that did not belong this node");
    }
  }

  /**
   * Names come from getChildName by position, so they stay in step with indices after a shift; a
   * start at or past the end does nothing.
   */
  private void reindexChildren(int start) {
    if (start < children.size()) {
      for (int i = start; i < children.size(); i++) {
        ProtobufNode child = children.get(i);
        child.setName(getChildName(i));
      }
    }
  }

  protected abstract String getChildName(int index);

  @Override
  public void clearOneof() {
    parentNode.clearOneof();
  }

  @Override
  public void onFieldChanged(FieldDescriptor field) {
    parentNode.onFieldChanged(field);
  }

  /**
   * Emptying the list goes through clear or resetToDefault instead.
   */
  @Override
  public final void clearAll() {
    // do nothing, this field is immune to clearAll()
  }

  @Override
  public final void onOneofChanged(OneofDescriptor oneof, FieldDescriptor field) {
    parentNode.onOneofChanged(oneof, field);
  }

  @Override
  public final boolean isContainer() {
    return true;
  }

  @Override
  public final FieldDescriptor getFieldDescriptor() {
    return mappedField;
  }

  private List<?> buildChildList() {
    List<Object> childValues = new ArrayList<Object>(getChildCount());
    for (ProtobufNode child : children) {
      childValues.add(getChildValue(child));
    }
    return childValues;
  }

  protected abstract Object getChildValue(ProtobufNode child);

  // Children are kept in the node's own list, so building them this way is not supported
  @Override
  protected final ProtobufNode[] createChildren() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new list on every call, one entry per child in the same order, each converted by
   * getChildValue.
   */
  @Override
  public final Object getValue() {
    return buildChildList();
  }
}
