/*
 * Shows a multipart HTTP body as an editable tree table and writes the edits back into the
 * transaction. buildView decodes the body using the side's Content-Type header into a
 * MultipartBody, keeps it with the transaction and side, and wraps it in a MultipartBodyModel. A
 * JTreeTable shows that model, with a text-field cell editor and a popup menu for adding and
 * deleting parts. When setActive later succeeds, the same body is serialised again with
 * MultipartWriter and stored as the transaction body, and the Content-Type header is replaced with
 * the writer's. reset clears the saved transaction and body, so setActive writes nothing until
 * buildView runs again.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.app.proxy.Fields;
import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeMouseListener;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartWriter;
import com.xk72.charles.model.Transaction;

import java.awt.Color;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public final class MultipartBodyEditor extends MultipartBodyViewer {

    /**
     * Set only after a successful decode; while it is null, setActive skips the write-back.
     */
    private Transaction transaction;
    /**
     * Which side of the transaction to read headers from and write the body to; passed unchanged
     * to FieldsProvider and setBody.
     */
    private int side;

    /**
     * The decoded body that the model edits; setActive serialises this same object.
     */
    private MultipartBody body;

    @Override
    public final boolean acceptsTransaction(Transaction t, int side) {
        // Any transaction is accepted; a body that cannot be decoded is reported by buildView as a
        // label instead.
        return true;
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int side) {
        Fields fields = FieldsProvider.getHeaders(transaction, side);
        InputStream inputStream = getBodyStream(transaction, side);

        MultipartTreeModel model;
        String contentType = BodyDecoder.getContentType(fields);
        try {
            // The new body is assigned to the field inside this expression, so the model and the
            // later write-back share one object.
            model = new MultipartBodyModel(body = new MultipartBody(inputStream, contentType));

        } catch (IOException e) {
            return createLabelResult("Failed to decode Multipart body: " + e.getMessage());
        }

        // These are assigned only after decoding succeeds; a failed decode returns early and
        // leaves them as they were.
        this.transaction = transaction;
        this.side = side;

        treeTable = new JTreeTable(model) {
            @Override
            public void doLayout() {
                // Column 0 grows to fit, and column 1 takes the remaining width before the normal
                // layout runs.
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.fitColumnToRemaining(this, 1);
                super.doLayout();
            }
        };
        treeTable.getTree().setRootVisible(false);
        // Root handles are shown only when some part has children of its own; otherwise the rows
        // stay flat.
        treeTable.getTree().setShowsRootHandles(model.hasGrandchildren());
        treeTable.addMouseListener(new ProtobufTreeMouseListener(createPopupMenu(transaction)));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

        JTextField textField = new JTextField();
        textField.setBorder(new LineBorder(Color.black));
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        textField.setOpaque(true);
        // Cells of the TreeTableModel column class are edited in a centred, bordered text field.
        treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(textField));

        ContainerUtils.applyTableStyle(treeTable);
        return new ViewResult(treeTable);
    }

    @Override
    public final TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new MultipartBodyEditorPopupMenu(transaction, treeTable);
    }

    @Override
    public final void reset() {
        super.reset();

        transaction = null;
        body = null;
    }

    @Override
    public final boolean setActive(boolean editor) {
        // If the base class refuses activation, nothing is written back.
        if (!super.setActive(editor)) {
            return false;
        }

        if (transaction != null) {
            // Any cell edit still in progress is committed first, so the typed value is in the body
            // before it is serialised. The table exists whenever the transaction is set.
            ContainerUtils.stopAllCellEditing((Container) treeTable);

            // The bytes and the Content-Type header both come from this one writer, so they
            // describe the same serialisation.
            MultipartWriter writer = new MultipartWriter(body);
            // An encoding or I/O failure is ignored, and setActive still returns true.
            try {
                setBody(transaction, side, writer.toBytes());

                Fields fields;
                (fields = FieldsProvider.getHeaders(transaction, side)).removeField("Content-Type");
                fields.addField("Content-Type", writer.contentType());

            } catch (UnsupportedEncodingException ignored) {
            } catch (IOException ignored) {
            }
        }

        return true;
    }
}
