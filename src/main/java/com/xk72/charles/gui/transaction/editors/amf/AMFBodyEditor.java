/*
 * Decodes an AMF request or response body into an editable tree table and, when the view is
 * deactivated, writes the edited message back into the transaction body. buildView records the
 * transaction, the body index and the decoded message as shared state. setActive later reads that
 * state, commits any open cell edit, re-serializes the message and stores the bytes with setBody.
 * When decoding fails, the message is left null, so nothing is written back.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.evtavia.amf.AMFDeserializer;
import com.evtavia.amf.AMFMessageSerializer;
import com.evtavia.amf.AMFSerializer;
import com.evtavia.amf.AmfMessage;
import com.evtavia.amf.NotAMFException;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.amf.AbstractAMFViewer;
import com.xk72.charles.gui.transaction.viewers.amf.ReferenceMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class AMFBodyEditor extends AbstractAMFViewer {
    private static final Logger logger = Logger.getLogger(AMFBodyEditor.class.getName());
    private JTreeTable treeTable;
    private Transaction transaction;
    private int bodyIndex;
    /**
     * The decoded message, which the tree nodes edit in place; null when there is nothing valid to
     * write back.
     */
    private AmfMessage message;

    @Override
    public final String getTitle() {
        return "AMF";
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int bodyIndex) {
        this.transaction = transaction;
        this.bodyIndex = bodyIndex;
        // Cleared first so that a failed decode of this body cannot leave an earlier body's
        // message to be serialized into it.
        this.message = null;
        InputStream bais;
        // When there is no body stream, no view is built and null is returned.
        if ((bais = getBodyStream(transaction, bodyIndex)) != null) {
            try {
                message = new AMFDeserializer().readMessage(bais);
                final AMFCellEditModel model = new AMFCellEditModel(new NamedTreeNode("AMF Message", message));
                treeTable = new JTreeTable(model) {
                    @Override
                    public void doLayout() {
                        // Columns 0 and 1 grow to fit their content before column 2 takes the
                        // width that is left, so the fitting call must come last.
                        ContainerUtils.growColumnWidth(this, 0, 5);
                        ContainerUtils.growColumnWidth(this, 1, 5);
                        ContainerUtils.fitColumnToRemaining(this, 2);
                        super.doLayout();
                    }
                };
                treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
                // Editor for the tree column, which edits a node's tag as plain text.
                treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(new JTextField()));
                // The type column offers exactly these labels, and AMFCellEditModel.setValueAt
                // matches on the same strings, so a label changed here must also change there.
                JComboBox comboBox = new JComboBox(new String[]{"Boolean", "Number", "String", "Date", "Null", "Undefined"});
                treeTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(comboBox));
                treeTable.getTree().expandRow(2);
                // Expanding a row inserts rows only below it, so walking from the last row upward
                // keeps the indices of the rows not yet visited stable.
                for (int i = treeTable.getTree().getRowCount() - 1; i >= 3; i--) {
                    treeTable.getTree().expandRow(i);
                    treeTable.getTree().expandRow(i + 3);
                }
                treeTable.addMouseListener(new ReferenceMouseListener(model, transaction));
                treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
                ContainerUtils.applyTableStyle(treeTable);
                return new ViewResult(treeTable);
            } catch (NotAMFException e) {
                return createLabelResult("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
            } catch (Throwable t) {
                // Any other failure discards the message, so that setActive will not write back a
                // tree that was never shown.
                message = null;
                return createErrorView(transaction, bodyIndex, t);
            }
        } else {
            return null;
        }
    }

    @Override
    public final boolean setActive(boolean active) {
        // All work depends on the superclass accepting the change, and its false result is passed
        // on.
        if (super.setActive(active)) {
            // Open cell edits are committed into the model first, otherwise the value being typed
            // would be missing from the serialized bytes.
            ContainerUtils.stopAllCellEditing((Container) treeTable);
            // With no decoded message, either because there was no body or because decoding
            // failed, nothing is written and true is returned.
            if (transaction != null && message != null) {
                AMFSerializer serializer = new AMFMessageSerializer();
                try {
                    AmfMessage amf = message;
                    AMFSerializer amfSerializer = serializer;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    amfSerializer.writeMessage(amf, out);
                    byte[] hessian = out.toByteArray();
                    setBody(transaction, bodyIndex, hessian);
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                    // The user sees the error only when leaving the view; on activation it is only
                    // logged. In both cases false is returned.
                    if (!active) {
                        CharlesContext.getInstance().error("Failed to serialize AMF tree: " + e.getMessage());
                    }
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
