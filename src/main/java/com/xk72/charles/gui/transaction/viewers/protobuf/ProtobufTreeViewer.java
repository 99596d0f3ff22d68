/*
 * Shows the decoded messages as an expandable tree table. createDescriptorPanel builds a fresh
 * ProtobufTreeTableModel and passes it to createTreeTable. That method wraps the model in a
 * JTreeTable with custom column sizing and italic rendering, then calls configureTreeTable.
 * configureTreeTable adds expansion handling, the mouse and popup listener, the cell renderer, the
 * table style and the root visibility. It is also used on its own by the diff viewer for tables it
 * builds itself.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Font;
import java.util.EnumSet;

import javax.swing.table.TableCellRenderer;

public class ProtobufTreeViewer extends AbstractProtocolBuffersViewer {

    public ProtobufTreeViewer() {
    }

    @Override
    public final String getTitle() {
        return "Protobuf";
    }

    @Override
    public final int getTabOrder() {
        return 120;
    }

    @Override
    protected ViewResult createDescriptorPanel(ProtobufViewer protobufViewer, Transaction transaction) {
        // fresh tree model for the target transaction
        ProtobufTreeTableModel treeTableModel = new ProtobufTreeTableModel(protobufViewer);

        // create & configure tree table
        JTreeTable treeTable = createTreeTable(treeTableModel, transaction);
        return new ViewResult(treeTable);
    }

    protected final JTreeTable createTreeTable(ProtobufTreeTableModel treeTableModel, Transaction transaction) {
        // Nodes that could not be resolved are shown in italics.
        JTreeTable treeTable = new JTreeTable(treeTableModel) {
            // Columns 0 and 1 are sized to their content plus 5 and column 2 is fitted before the
            // superclass lays out, so the sizes apply on every relayout.
            @Override
            public void doLayout() {
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.growColumnWidth(this, 1, 5);
                ContainerUtils.fitColumnToRemaining(this, 2);
                super.doLayout();
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int columnIndex) {
                Component comp = super.prepareRenderer(renderer, rowIndex, columnIndex);

                // The row's node decides the font of every cell in that row.
                Object rowObj = nodeForRow(rowIndex);
                boolean italic = false;

                // Switch to an italic font on the name / value
                if ((rowObj instanceof ProtobufValueNode) && !((ProtobufValueNode)rowObj).isContainer()) {
                    // Because && binds tighter than ||, column 0 is italic for every non-container
                    // value node, while column 2 is italic only for field nodes.
                    if ((columnIndex == 0) || (rowObj instanceof ProtobufFieldNode) && (columnIndex == 2))
                        italic = true;
                }

                // Renderers are reused across cells, so the font is set back to plain when italics
                // are not wanted. Without this, italics would leak into later cells.
                Font font = comp.getFont();
                if (italic && ! font.isItalic())
                    comp.setFont(font.deriveFont(Font.ITALIC));
                else
                if (!italic && font.isItalic())
                    comp.setFont(font.deriveFont(Font.PLAIN));

                return comp;
            }

        };
        configureTreeTable(treeTable, treeTableModel, transaction);
        return treeTable;
    }

    protected final void configureTreeTable(JTreeTable treeTable, ProtobufTreeTableModel treeTableModel, Transaction transaction) {
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());

        // Each table gets its own popup menu, built by the overridable createPopupMenu for the
        // given transaction.
        treeTable.addMouseListener(new ProtobufTreeMouseListener(createPopupMenu(transaction)));

        treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());


        // An empty option set applies the default table style.
        ContainerUtils.applyTableStyleOptions(treeTable, EnumSet.noneOf(TableOptions.class));
        // A root node of this kind is hidden; any other root is shown and expanded.
        boolean hideRoot = treeTableModel.getRoot() instanceof DelimitedMessageListNode;
        treeTable.getTree().setRootVisible(!hideRoot);
        if (!hideRoot) {
            // Row 0 is the visible root, so expanding it shows the first level of fields at once.
            treeTable.getTree().expandRow(0);
        }
    }

    /**
     * Subclasses can override this to supply a different menu for the transaction.
     */
    protected TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new TransactionViewerPopupMenu(transaction);
    }

}
