/*
 * Edits protobuf tree-table cells by handing each edit to one of two Swing editors, chosen from
 * the field's descriptor: a combo box of names for enums, a true/false combo for bools, and a
 * bordered text field for everything else. getTableCellEditorComponent picks the editor and
 * remembers the starting value. stopCellEditing copies the committed value and drops the active
 * editor, and getCellEditorValue reports from whichever of the two applies. Listeners are attached
 * to both inner editors, so they hear whichever one is in use.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtoNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public final class ProtocolBuffersTableCellEditor implements TableCellEditor {

  /**
   * Combo choices for bool fields, in the order "true", "false".
   */
  private static final String[] BOOL_VALUES = {TRUE.toString(), FALSE.toString()};
  private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
  /**
   * Combo editor that refuses to stop while a window event is being dispatched, so focus or
   * activation changes of a window do not end a combo edit.
   */
  private final DefaultCellEditor comboEditor = new DefaultCellEditor(new JComboBox<String>()) {
    @Override
    public boolean stopCellEditing() {
      // ignore stop requests caused by window events
      final AWTEvent currentEvent = EventQueue.getCurrentEvent();
      // With no current event the description is empty, and the stop goes ahead.
      final String eventDescription = currentEvent == null ? "" : currentEvent.getClass().getName();
      return !eventDescription.contains("WindowEvent") && super.stopCellEditing();
    }
  };
  /**
   * Inner editor of the current edit, or null between edits, when getCellEditorValue falls back to
   * value.
   */
  private DefaultCellEditor activeEditor = null;
  private Object value = null;

  public ProtocolBuffersTableCellEditor() {
    ((JComponent) textEditor.getComponent()).setBorder(new LineBorder(Color.black));
    ((JComboBox) comboEditor.getComponent()).putClientProperty("JComponent.isCellEditor", FALSE);
  }

  @Override
  public boolean isCellEditable(EventObject event) {
    if (event instanceof MouseEvent) {
      // Mouse clicks start an edit only on a double click; keys and other events start it at once.
      return ((MouseEvent) event).getClickCount() >= 2;
    }
    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject event) {
    return true;
  }

  @Override
  public Object getCellEditorValue() {
    if (activeEditor != null) {
      return activeEditor.getCellEditorValue();
    } else {
      return value;
    }
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object valueIn, boolean isSelected, int row, int column) {
    final Object editorValue;
    AbstractProtoNode node = (AbstractProtoNode) table.getValueAt(row, 0);

    final FieldDescriptor fieldDescriptor;
    if (column == 0) {
      editorValue = valueIn;
      // Column 0 holds a map key, so its type comes from the parent map entry's key descriptor
      // rather than from the row's own field.
      fieldDescriptor = ((MapEntryNode) node.getParent()).getKeyDescriptor();
    } else {
      editorValue = valueIn;
      fieldDescriptor = ((ProtobufEntryNode) node).getFieldDescriptor();
    }
    if (fieldDescriptor.getType() == Type.ENUM) {
      final List<EnumValueDescriptor> enumValueDescriptors = fieldDescriptor.getEnumType().getValues();
      String[] enumValues = new String[enumValueDescriptors.size()];
      for (int i = 0; i < enumValues.length; i++) {
        enumValues[i] = enumValueDescriptors.get(i).getName();
      }
      ((JComboBox) comboEditor.getComponent()).setModel(new DefaultComboBoxModel(enumValues));
      ((JComboBox) comboEditor.getComponent()).setEditable(!fieldDescriptor.getEnumType().isClosed());
      activeEditor = comboEditor;
    } else if (fieldDescriptor.getType() == Type.BOOL) {
      ((JComboBox) comboEditor.getComponent()).setModel(new DefaultComboBoxModel(BOOL_VALUES));
      activeEditor = comboEditor;
    } else {
      activeEditor = textEditor;
    }
    this.value = editorValue;
    return activeEditor.getTableCellEditorComponent(table, editorValue, isSelected, row, column);
  }

  @Override
  public boolean stopCellEditing() {
    if (activeEditor != null) {
      boolean result = activeEditor.stopCellEditing();
      if (result) {
        // The committed value is kept before the active editor is dropped, so getCellEditorValue
        // still returns it afterwards.
        this.value = activeEditor.getCellEditorValue();
        this.activeEditor = null;
      }
      return result;
    } else {
      return true;
    }
  }

  @Override
  public void cancelCellEditing() {
    if (activeEditor != null) {
      activeEditor.cancelCellEditing();
      this.activeEditor = null;
    }
  }

  @Override
  public void addCellEditorListener(CellEditorListener l) {
    textEditor.addCellEditorListener(l);
    comboEditor.addCellEditorListener(l);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener l) {
    textEditor.removeCellEditorListener(l);
    comboEditor.removeCellEditorListener(l);
  }

}
