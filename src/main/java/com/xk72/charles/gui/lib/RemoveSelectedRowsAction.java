package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

final class RemoveSelectedRowsAction extends AbstractAction {
	final JTable table;
	RemoveSelectedRowsAction(String label, JTable table) {
		super(label);
    this.table = table;
	}
	@Override
	public final void actionPerformed(ActionEvent event) {
		TableCellEditor editor;
		// Commits any in-progress edit before the rows shift under it.
		if((editor = table.getCellEditor()) != null) {
			editor.stopCellEditing();
		}
		int[] selectedRows = table.getSelectedRows();
		// The model works on model indexes, which differ from view rows in a sorted table.
		for(int i = 0; i < selectedRows.length; i++) selectedRows[i] = table.convertRowIndexToModel(selectedRows[i]);
    int x = 0;
    // The filtered array is created only when the first non-removable row appears. Earlier rows
    // are copied, later removable ones appended. Example: selection [1,2,3] with row 2 fixed gives
    // [1,3].
    int[] selectedRows2 = null;    
    for(int y = 0; y < selectedRows.length; y++) {
      if(!((EditableTableModel<?>)table.getModel()).isRemovable(selectedRows[y])) {
        // skip it
        if(selectedRows2 == null) {
          System.arraycopy(selectedRows, 0, (selectedRows2 = new int[selectedRows.length - 1]), 0, y);
          x = y;
        }
      } else if(selectedRows2 != null) {
        selectedRows2[x++] = selectedRows[y];
      }
    }
    // When every row is removable, the original array is used as is.
    if(selectedRows2 == null) {
      selectedRows2 = selectedRows;
    } else if(x < selectedRows2.length) {
      // trim it
      int[] temp;
      System.arraycopy(selectedRows2, 0, (temp = new int[x]), 0, x);
      selectedRows2 = temp;
    }
		// If nothing is removable, nothing changes and the selection stays.
		if((selectedRows2.length) > 0) {
		  int[] selectedRows3;
		  selectedRows3 = selectedRows.clone();
			// The model gets the full selection plus the removable subset.
			table.clearSelection();
			((EditableTableModel<?>)table.getModel()).removeRows(selectedRows, selectedRows2); 
	    for(int selectedRow : selectedRows3) {
	      int selectedRowsOffset;
	      selectedRowsOffset = 0;
	      // Each surviving row moves up by the number of deleted rows above it. Example: selection
	      // [2,5,7] with [2,5] deleted reselects row 5. Deleted rows are not reselected.
	      for(int deletedRow : selectedRows2) {
	        // go through rows to remove and check if deleted rows are less than
	        // the row we are looking at
	        if(deletedRow == selectedRow) {
	          // row has been deleted; skip it
	          selectedRowsOffset = -1;
	          break;
	        } else if(deletedRow < selectedRow) {
	          // deleted row is less than the row we have in the selection list; so 
	          // adjust the current row back
	          ++selectedRowsOffset;
	        }
	      }
	      if(selectedRowsOffset >= 0) {
	        // restore selection
	        table.changeSelection(table.convertRowIndexToView(selectedRow - selectedRowsOffset), 0, true, false);
	      }
	    }      			
		}
	}
}
