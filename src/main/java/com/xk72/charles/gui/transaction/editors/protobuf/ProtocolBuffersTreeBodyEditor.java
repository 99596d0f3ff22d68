/*
 * Lets the user edit a protobuf body in a tree table and writes the edited model back into the
 * transaction. createDescriptorPanel builds the table over a ProtobufEditorModel, installs the
 * custom cell editor on columns 0 and 2, and binds Delete and Backspace to clearing the selected
 * row's value. setActive stops any open cell edit and reads the root node's value. It writes that
 * value as length-delimited messages, as one binary message, or as JSON text for read-only
 * contexts. buildView clears the table, so setActive writes nothing until a new panel has been
 * built.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Message;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufValueNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewer;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public final class ProtocolBuffersTreeBodyEditor extends ProtobufTreeViewer {
  private static final Logger LOG = Logger.getLogger(ProtocolBuffersTreeBodyEditor.class.getName());
  JTreeTable treeTable;
  private ProtobufViewer messageContext;
  private Transaction transaction;
  private int index;

  /**
   * The transaction and index are kept so that setActive knows where to write.
   */
  @Override
  public ViewResult buildView(final Transaction inTransaction, final int inIndex) {
    this.transaction = inTransaction;
    this.index = inIndex;
    // Set again only by createDescriptorPanel; while it is null, setActive writes nothing.
    this.treeTable = null;
    return super.buildView(inTransaction, inIndex);
  }

  @Override
  protected ViewResult createDescriptorPanel(final ProtobufViewer inMessageContext, Transaction inTransaction) {
    ProtobufEditorModel tableModel = new ProtobufEditorModel(inMessageContext);
    this.messageContext = inMessageContext;
    treeTable = createTreeTable(tableModel, inTransaction);
    ContainerUtils.enableTerminateEditOnFocusLost(treeTable);
    treeTable.getColumnModel().getColumn(0).setCellEditor(new ProtocolBuffersTableCellEditor());
    // Column 0 gets the editor for map keys and column 2 the editor for values; the cell editor
    // reads the row node from column 0 to find the field type.
    treeTable.getColumnModel().getColumn(2).setCellEditor(new ProtocolBuffersTableCellEditor());

    // make it possible to clear a value by pressing delete
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
    treeTable.getActionMap().put("delete", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // clear the value of the selected row
        final int row = treeTable.getSelectedRow();
        // Nothing is cleared when no row is selected (-1) or while a cell is being edited.
        if (row >= 0 && !treeTable.isEditing()) {
          // Writing null into column 2, the value column, is how a value is cleared.
          treeTable.setValueAt(null, row, 2);
        }
      }
    });
    return new ViewResult(treeTable);
  }

  @Override
  protected TransactionViewerPopupMenu createPopupMenu(final Transaction inTransaction) {
    return new ProtocolBuffersEditorPopupMenu(inTransaction);
  }

  @Override
  public boolean setActive(boolean silent) {
    if (!super.setActive(silent)) {
      return false;
    }
    if (treeTable == null) {
      return true;
    }
    // Open edits are stopped first, so their values reach the model before it is serialized.
    ContainerUtils.stopAllCellEditing((Container) treeTable);
    if (transaction != null) {
      try {
        ProtobufEditorModel treeTableModel = (ProtobufEditorModel) treeTable.getTreeTableModel();
        final Object root = treeTableModel.getRoot();
        if (!(root instanceof ProtobufValueNode)) {
          throw new IllegalStateException("Root node must be a ContentNode");
        }
        // When the context is complete, the root holds a list of messages; otherwise it holds a
        // single Message. The casts below rely on that.
        Object content = ((ProtobufValueNode) root).getValue();
        if (messageContext.isComplete()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          @SuppressWarnings("unchecked") final List<Message> messages = (List<Message>) content;
          for (Message message : messages) {
            // Each message is prefixed with its varint length, so the body becomes a stream of
            // delimited messages.
            message.writeDelimitedTo(out);
          }
          setBody(transaction, index, out.toByteArray());
        } else {
          final Message message = (Message) content;
          // Read-only contexts are written back as JSON text, others as protobuf bytes.
          if (messageContext.isReadOnly()) {
            final String text = printMessageAsJson(messageContext.getContext(), message);
            setBodyText(transaction, index, text);
          } else {
            setBody(transaction, index, message.toByteArray());
          }
        }
      } catch (IOException e) {
        LOG.log(Level.WARNING, e.toString(), e);
        if (!silent) {
          CharlesContext.getInstance().error("Failed to serialize protocol buffers message: " + e.getMessage());
        }
        return false;
      }
    }
    return true;
  }

}
