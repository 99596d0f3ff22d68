/*
 * Turns JSON text into an editable tree table for one part of a transaction. buildViewer builds a
 * JSONTreeTableModel from the text, gets a configured table from createTreeTable and attaches a
 * mouse listener that shows the transaction's popup menu. If any of these steps throws, it falls
 * back to the error view. The anonymous table subclass resizes its columns on every layout and
 * moves the caret when a cell editor opens.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.awt.Component;
import java.util.EnumSet;
import java.util.EventObject;

import javax.swing.JTextField;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeMouseListener;
import com.xk72.charles.model.Transaction;

import org.json.JSONObject;

public abstract class AbstractJSONTreeViewer extends AbstractJsonViewer {
   protected ViewResult buildViewer(Transaction transaction, int part, String text) {
      try {
         // The model is built from what logError returns for the text, so a parse failure thrown
         // here lands in the catch below.
         JSONTreeTableModel model = new JSONTreeTableModel(this.logError(text));
         JTreeTable table = this.createTreeTable(model);
         ProtobufTreeMouseListener listener = new ProtobufTreeMouseListener(this.getPopupMenu(transaction));
         table.addMouseListener(listener);
         return new ViewResult(table);
      } catch (Exception e) {
         return this.createErrorView(transaction, part, e);
      }
   }

   protected final JTreeTable createTreeTable(JSONTreeTableModel model) {
      JTreeTable table = new JTreeTable(model) {
         @Override
         public void doLayout() {
            // Column 0 is grown and column 2 takes the leftover width before the superclass lays
            // out, so the new sizes apply in this same pass.
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.fitColumnToRemaining(this, 2);
            super.doLayout();
         }

         @Override
         public boolean editCellAt(int row, int column, EventObject event) {
            // Focus and caret are touched only when the superclass actually started editing;
            // otherwise false is passed back.
            if(super.editCellAt(row, column, event)) {
               Component editor = this.getEditorComponent();
               if(editor != null) {
                  editor.requestFocusInWindow();
                  if(editor instanceof JTextField) {
                     // For example, a quoted text of length 4 such as "ab" puts the caret at 3,
                     // just before the closing quote, while a lone quote fails the length check.
                     String editorText = ((JTextField)editor).getText();
                     // place the caret inside the closing quote of a quoted string
                     if(editorText.length() > 1 && editorText.charAt(0) == '\"' && editorText.charAt(editorText.length() - 1) == '\"') {
                        ((JTextField)editor).setCaretPosition(editorText.length() - 1);
                     }
                  }
               }

               return true;
            } else {
               return false;
            }
         }
      };
      table.getTree().setRootVisible(false);
      table.getTree().setShowsRootHandles(true);
      table.getTree().addTreeExpansionListener(new TreeExpansionHandler());
      table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
      ContainerUtils.applyTableStyleOptions(table, EnumSet.noneOf(TableUtils.TableOptions.class));
      Object root = model.getRoot();
      // An object root with fewer than two properties is shown opened up.
      if(root instanceof JSONObject && ((JSONObject)root).length() < 2) {
         // The loop runs backwards over the rows present at the start, so rows inserted below an
         // expanded row never shift the rows still to visit, and the newly exposed rows are not
         // expanded.
         for(int row = table.getTree().getRowCount() - 1; row >= 0; --row) {
            table.getTree().expandRow(row);
         }
      }

      return table;
   }
}
