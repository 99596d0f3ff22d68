/*
 * Tree-table editor for a transaction's JSON body. It builds an EditableJSONTreeTableModel and
 * installs custom key and value cell editors. It also adds drag-and-drop, delete and Enter
 * bindings, plus auto-expansion of inserted nodes. When the view is deactivated, pending edits are
 * committed and the whole tree is serialized back into the body. The transaction and index saved
 * in buildView are what setActive writes back to.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.json.ArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeMouseListener;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JsonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreePath;

import org.json.JSONObject;

public final class JSONTreeBodyEditor extends JSONTransactionViewer {
  JTreeTable treeTable;
  private Transaction transaction;
  private int index;

  @Override
  public ViewResult buildView(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    return super.buildView(transaction, index);
  }

  @Override
  protected ViewResult buildViewer(Transaction transaction, int index, String json) {
    try {
      // The model is built from the body text through logError, and any failure during setup falls
      // through to the error view below.
      treeTable = createTreeTable(new EditableJSONTreeTableModel(logError(json)));
      treeTable.setTransferHandler(new JSONTransferHandler());
      // With auto-start disabled, typing does not open an editor; editing begins through Enter or
      // the mouse.
      treeTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
      // createPopupMenu reads the treeTable field, so this line must stay after the table is
      // assigned above.
      treeTable.addMouseListener(new ProtobufTreeMouseListener(createPopupMenu(transaction)));

      JTextField textField = new JTextField();
      textField.setBorder(new LineBorder(Color.BLACK));
      textField.setHorizontalAlignment(JTextField.CENTER);
      textField.setOpaque(true);
      // The editor for the tree column edits keys, which EditableJSONTreeTableModel.setValueAt
      // handles as column 0.
      treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(textField));

      JTextField valueField = new JTextField();
      valueField.setBorder(new LineBorder(Color.BLACK));
      treeTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(valueField) {
        @Override
        public Component getTableCellEditorComponent(JTable jTable, Object o, boolean b, int row, int column) {
          Object obj = o;
          // Column 1 holds the value's type name. Only string values get this treatment.
          if (column == 2 && "String".equals(jTable.getValueAt(row, 1))) {
            // quote strings that would otherwise be read back as another JSON value
            if (needsQuoting((String) o)) {
              obj = JSONObject.quote((String) o);
            }
          }

          return super.getTableCellEditorComponent(jTable, obj, b, row, column);
        }

        private boolean needsQuoting(String s) {
          boolean result = !s.equals(JsonUtils.stringToValue(s));
          return result;
        }
      });

      // Nodes added by drops or pastes are expanded as soon as they appear.
      treeTable.getTreeTableModel().addTreeModelListener(new ExpandInsertedNodesListener(this));

      // map delete and backspace to delete
      treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
      treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
      treeTable.getActionMap().put("delete", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Each selected node removes itself; with no selection, getSelectionPaths returns null
          // and nothing happens.
          TreePath treePaths[] = treeTable.getTree().getSelectionPaths();
          if (treePaths != null) {
            for (TreePath treePath : treePaths) {
              ((JSONNode) treePath.getLastPathComponent()).remove();
            }
          }
        }
      });

      // map enter to begin editing
      treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "edit");
      treeTable.getActionMap().put("edit", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          int row = treeTable.getSelectedRow();
          if (row >= 0) {
            // Enter always opens the value column of the selected row, never the key.
            treeTable.editCellAt(row, 2);
          }
        }
      });

      ContainerUtils.enableTerminateEditOnFocusLost(treeTable);
      return new ViewResult(treeTable);
    } catch (Exception e) {
      // With no table, setActive skips the write-back, so an unparsable body is left untouched.
      treeTable = null;
      return createErrorView(transaction, index, e);
    }
  }

  @Override
  public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
    return new JSONEditorPopupMenu(transaction, treeTable);
  }

  @Override
  public boolean setActive(boolean force) {
    if (!super.setActive(force)) {
      return false;
    }
    if (treeTable != null) {
      // Any open cell editor is committed first, so an edit still being typed is included in the
      // serialized body.
      ContainerUtils.stopAllCellEditing((Container) treeTable);
      if (transaction != null) {
        // The root node is unwrapped to its backing object or array, whose toString gives the JSON
        // text. A single-value root supplies its own JSON string instead.
        Object new_json = ((EditableJSONTreeTableModel) treeTable.getTreeTableModel()).getRoot();
        if (new_json instanceof JSONObjectNode) {
          new_json = ((JSONObjectNode) new_json).getObject();
        } else if (new_json instanceof ArrayNode) {
          new_json = ((ArrayNode) new_json).getArray();
        } else if (new_json instanceof JSONValueNode) {
          new_json = ((JSONValueNode) new_json).toJSONString();
        }
        String s = String.valueOf(new_json);
        // The body is rewritten on every deactivation of a built tree, whether or not anything was
        // edited.
        setBodyText(transaction, index, s);
      }
    }
    return true;
  }
}
