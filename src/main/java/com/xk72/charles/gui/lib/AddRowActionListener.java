/*
 * Handles an add-row action on a JTable whose model is an EditableTableModel. With a row handler,
 * a blank row from the model is passed to that handler along with the model. Without one, any open
 * edit is ended, a blank row is appended and the table gets focus. When a column is set, that cell
 * of the new row is then selected and opened for editing with its text selected.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

final class AddRowActionListener implements ActionListener {
  private JTable table;
  private HelpSource rowHandler;
  private int column;

  AddRowActionListener(JTable table, HelpSource rowHandler, int column) {
    this.table = table;
    this.rowHandler = rowHandler;
    this.column = column;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    // The cast throws ClassCastException if the table's model is not an EditableTableModel.
    final EditableTableModel model = (EditableTableModel) this.table.getModel();

    if (this.rowHandler != null) {
      Object newRow = model.newRow();
      this.rowHandler.newRow(newRow, model);
    }
    else {
      // Stopping the open edit first commits its value before the model gains a row.
      TableCellEditor tableCellEditor = this.table.getCellEditor();
      if (tableCellEditor != null) {
        tableCellEditor.stopCellEditing();
      }
      int newRowNum = model.addRow(model.newRow());
      // A negative row number is treated as no row added, so nothing is focused, selected or
      // edited.
      if (newRowNum >= 0) {
        this.table.grabFocus();
        // A column of -1 means the new row only gets table focus, with no cell selected or edited.
        if (this.column != -1) {
          // The model's row number becomes the view's, which differs in a sorted table.
          int newViewRow = this.table.convertRowIndexToView(newRowNum);
          this.table.changeSelection(newViewRow, this.column, false, false);
          this.table.editCellAt(newViewRow, this.column);
          TableCellEditor cellEdit = this.table.getCellEditor();
          // Only a DefaultCellEditor exposes its component here, so other editors get no
          // select-all or focus.
          if (cellEdit instanceof DefaultCellEditor) {
            Component cellEditComponent = ((DefaultCellEditor) cellEdit).getComponent();
            if (cellEditComponent instanceof JTextComponent) {
              ((JTextComponent) cellEditComponent).selectAll();
            }
            if (cellEditComponent instanceof JComponent) {
              ((JComponent) cellEditComponent).grabFocus();
            }
          }
        }
      }
    }
  }
}
