/*
 * Builds the context menu for the multipart editor table each time a popup is prepared. prepare
 * finds the row under the mouse and always offers Add Part, and it offers Delete only when that
 * row holds a name/value part. Both actions call the MultipartBodyModel behind the tree, which
 * changes the body and fires the tree events.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

public class MultipartBodyEditorPopupMenu extends TransactionViewerPopupMenu {

    private final JTreeTable table;

    public MultipartBodyEditorPopupMenu(Transaction transaction, JTreeTable table) {
        super(transaction);
        this.table = table;
    }

    @Override
    protected void prepare(MouseEvent mouseEvent) {
        Component c = (Component)mouseEvent.getSource();
        final MultipartBodyModel model = (MultipartBodyModel)table.getTree().getModel();
        final Object selObject;
        int row;

        if (c == table) {
            Point p = mouseEvent.getPoint();
            // rowAtPoint returns a negative index when the click is below the last row, so no node
            // is selected.
            if ((row = table.rowAtPoint(p)) < 0) {
                selObject = null;
            } else {
                // The column-0 value of the row is tested below as a tree node.
                selObject = table.getValueAt(row, 0);
            }

        } else {
            // Clicks on any component other than the table give no selected node, so only Add Part
            // is offered.
            selObject = null;
        }

        add(new AbstractAction("Add Part") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                model.addPart();
                // the hidden root of an empty body starts collapsed, which would hide the new part
                table.getTree().expandPath(new TreePath(model.getRoot()));
            }
        });

        if (selObject instanceof MultipartNameValue) {
            add(new AbstractAction("Delete") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    model.removeValue((MultipartNameValue)selObject);
                }
            });
        }
    }
}
