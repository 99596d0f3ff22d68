/*
 * Builds the right-click menu of the protobuf tree editor. It adds actions for the node under the
 * mouse, then lets the base transaction menu add its items. Only a JTable event source gets node
 * actions. The node's runtime type picks exactly one branch of the else-if chain. Each action
 * calls a mutating method on the node or its parent, such as add, insert, delete or clear. The
 * menu itself keeps no state between calls.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufRepeatNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.UnknownFieldSetNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

public class ProtocolBuffersEditorPopupMenu extends TransactionViewerPopupMenu {
    public ProtocolBuffersEditorPopupMenu(Transaction transaction) {
        super(transaction);
    }

    @Override
    protected void prepare(MouseEvent event) {
        // For any other source, no protobuf items are added and only the base items from
        // super.prepare appear.
        Component component = (Component) event.getSource();
        if (component instanceof JTable) {
            // Assumes every JTable that fires this popup is a JTreeTable; any other table would
            // fail this cast.
            final JTreeTable treeTable = (JTreeTable) component;
            final Point popupLocation = event.getPoint();
            // A click below the last row falls back to the root node, so the menu still offers
            // that node's actions.
            final ProtobufNode protobufNode = getNodeAt(treeTable, popupLocation);
            // A repeated field's container offers add and clear actions on itself.
            if (protobufNode instanceof ProtobufRepeatNode) {
                add(new AbstractAction("Add repeat") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((ProtobufRepeatNode)protobufNode).addRepeat();
                    }
                });
                add(new AbstractAction("Clear") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((ProtobufRepeatNode)protobufNode).clear();
                    }
                });
                addSeparator();
            } else if (protobufNode instanceof MapEntryNode) {
                add(new AbstractAction("Add entry") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MapEntryNode)protobufNode).addNewEntry();
                    }
                });
                add(new AbstractAction("Clear") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MapEntryNode)protobufNode).clear();
                    }
                });
                addSeparator();
            } else if (protobufNode instanceof ProtobufFieldNode) {
                boolean hasActions = false;
                final ProtobufFieldNode protobufFieldNode = (ProtobufFieldNode) protobufNode;
                if (protobufFieldNode.isRepeated()) {
                    add(new AbstractAction("Insert before") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufFieldNode.insertBefore();
                        }
                    });
                    add(new AbstractAction("Insert after") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufFieldNode.insertAfter();
                        }
                    });
                    // Casts the parent to a repeat node, relying on a repeated field node always
                    // sitting under one.
                    add(new AbstractAction("Delete repeat") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((ProtobufRepeatNode)protobufFieldNode.getParent()).deleteRepeat(protobufFieldNode);
                        }
                    });
                    hasActions = true;
                }
                if (protobufFieldNode.isMapEntry()) {
                    // Removal goes through the parent map so the map drops the entry itself.
                    add(new AbstractAction("Delete entry") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((MapEntryNode)protobufFieldNode.getParent()).removeEntryNode(protobufFieldNode);
                        }
                    });
                    hasActions = true;
                }
                if (protobufFieldNode.hasUnknownFields()) {
                    add(new AbstractAction("Clear unknown fields") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufFieldNode.clearUnknownFields();
                        }
                    });
                    hasActions = true;
                }
                // Only container nodes offer clearing the whole message.
                if (protobufFieldNode.isContainer()) {
                    add(new AbstractAction("Clear entire message") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufFieldNode.clear();
                        }
                    });
                    hasActions = true;
                }
                // Skips the separator when nothing was added, so no empty divider appears before
                // the base items.
                if (hasActions) {
                    addSeparator();
                }
            } else if (protobufNode instanceof ProtobufEntryNode) {
                final ProtobufEntryNode protobufEntryNode = (ProtobufEntryNode) protobufNode;
                if (protobufEntryNode.isRepeated()) {
                    add(new AbstractAction("Insert before") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufEntryNode.insertBefore();
                        }
                    });
                    add(new AbstractAction("Insert after") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufEntryNode.insertAfter();
                        }
                    });
                    // For a repeated scalar entry, deletion is done by clearing the entry node
                    // itself.
                    add(new AbstractAction("Delete repeat") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufEntryNode.clear();
                        }
                    });
                    addSeparator();
                } else if (protobufEntryNode.isEntry()) {
                    // A map entry is removed through its parent MapEntryNode, which is cast
                    // without a check.
                    add(new AbstractAction("Delete entry") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((MapEntryNode)protobufEntryNode.getParent()).removeEntryNode(protobufEntryNode);
                        }
                    });
                    addSeparator();
                } else if (protobufEntryNode.isContainer()) {
                    add(new AbstractAction("Clear value") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            protobufEntryNode.clear();
                        }
                    });
                    addSeparator();
                }
            } else if (protobufNode instanceof UnknownFieldSetNode) {
                final UnknownFieldSetNode unknownFieldSetNode = (UnknownFieldSetNode) protobufNode;
                final ProtobufNode node = unknownFieldSetNode.getParent();
                if (node != null && node instanceof ProtobufFieldNode) {
                    add(new AbstractAction("Clear unknown fields") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((ProtobufFieldNode)(node)).clearUnknownFields();
                        }
                    });
                    addSeparator();
                }
            }
        }
        // Runs after the node actions so the base transaction items follow them in the menu.
        super.prepare(event);
    }

    /**
     * <p>Retrieves the ProtobufNode at the given point in the given JTreeTable. If this point does not intersect a node, the root node is returned.</p>
     *
     * @param treeTable
     * @param popupLocation
     * @return ProtobufNode at popupLocation, or the root node if none
     */
    private static ProtobufNode getNodeAt(final JTreeTable treeTable, final Point popupLocation) {
        // The row is read from column 0, which holds the tree node for that row.
        final int row = treeTable.rowAtPoint(popupLocation);
        ProtobufNode node = (ProtobufNode)treeTable.getValueAt(row, 0);
        if (node == null) {
            node = (ProtobufNode)treeTable.getTreeTableModel().getRoot();
        }
        return node;
    }
}
