/*
 * Shows or hides one table column when its menu item is toggled. Selecting re-adds the held
 * TableColumn to the column model and moves it to sit just after the visible column with the
 * largest model index below its own, so restored columns keep model order. Deselecting removes it
 * again.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class ColumnVisibilityListener implements ItemListener {

   private TableColumnModel columnModel;
   private TableColumn column;

   ColumnVisibilityListener(ColumnVisibilityMenu menu, TableColumnModel columnModel, TableColumn column) {
      this.columnModel = columnModel;
      this.column = column;
   }

   @Override
   final public void itemStateChanged(ItemEvent event) {
      // State change 1 is ItemEvent.SELECTED; any other state change removes the column.
      if(event.getStateChange() == 1) {
         // Show the column again at its position by model index
         columnModel.addColumn(column);
         int modelIdx = column.getModelIndex();
         int idx = 0, lastK = -1;
         // addColumn appends at the end, so the loop stops one short to skip the column just
         // added. Example: visible model indices [0, 3] plus new 2 gives k=0: 0<2 so idx=1; k=1:
         // 3≥2 skipped; the column moves to index 1.
         for(int k = 0; k < columnModel.getColumnCount() - 1; k++) {
            int prevIdx = columnModel.getColumn(k).getModelIndex();
            if(prevIdx >= modelIdx)
               continue;
            if(prevIdx > lastK) {
               idx = k + 1;
               lastK = prevIdx;
            }
         }
         // if the column doesn't belong at the end, move it to the desired index.
         if(idx != columnModel.getColumnCount() - 1) {
            columnModel.moveColumn(columnModel.getColumnCount() - 1, idx);
         }
      }else {
         columnModel.removeColumn(column);
      }
   }

   /**
    * Same search as in itemStateChanged, for a given model index; it returns 0 when no other
    * visible column has a smaller model index.
    */
   private int findInsertIndex(int colModelIndex) {
      int idx = 0;
      int lastModelIndexLessThanColumnModelIndex = -1;
      for(int k = 0; k < columnModel.getColumnCount() - 1; k++) {// -1 for new column to be added which is the last
         TableColumn column = columnModel.getColumn(k);
         int modelIndex = column.getModelIndex();
         if(modelIndex >= colModelIndex)
            continue;
         if(modelIndex > lastModelIndexLessThanColumnModelIndex) {
            idx = k + 1;
            lastModelIndexLessThanColumnModelIndex = modelIndex;
         }
      }
      return idx;
   }
}
