/*
 * Builds the right-click menu for an editable JSON tree table, choosing structural edit actions
 * from the row under the mouse. prepare finds the clicked node and its parent, falling back to the
 * tree root when the click misses every row or comes from another component. It then adds add,
 * insert, move, convert or delete actions depending on whether the parent is an array, an object
 * or a primitive. Each action captures node or parent as final locals and either calls a mutation
 * method on that node or replaces the model root.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.json.ArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONValueNode;
import com.xk72.charles.model.Transaction;
import com.xk72.json.OrderedJsonObject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONEditorPopupMenu extends TransactionViewerPopupMenu {
    /**
     * Supplies the tree whose model root anchors every menu; row values in column 0 are JSONNode
     * instances, and the convert actions cast its tree table model to EditableJSONTreeTableModel.
     */
    final JTreeTable table;

    public JSONEditorPopupMenu(Transaction transaction, JTreeTable table) {
        super(transaction);
        this.table = table;
    }

    protected void prepare(MouseEvent event) {
        final JSONNode root = (JSONNode)table.getTree().getModel().getRoot();
        final JSONNode node;
        final JSONNode parent;
        // Only events from the table carry a point that can be mapped to a row; any other source
        // is handled like a click on empty space.
        if (event.getSource() == table) {
            Point pt = event.getPoint();
            int row = table.rowAtPoint(pt);
            // rowAtPoint returns -1 for a point below the last row, so the click is treated as
            // targeting the root with no selected node.
            if (row < 0) {
                node = null;
                parent = root;
            } else {
                node = (JSONNode)table.getValueAt(row, 0);
                parent = (JSONNode)node.getParent();
            }
        } else {
            node = null;
            parent = root;
        }
        // The top-level submenu appears only when the target's parent is the root, and
        // addInsertMenu adds it only if the root is an array or object.
        if (parent == root) {
            addInsertMenu("Add Top-Level", parent);
        }
        // With node null, neither instanceof test in addInsertMenu matches, so this adds nothing.
        addInsertMenu("Add", node);
        // Sibling insertion needs a containing array or object, so a clicked node under any other
        // parent gets no insert menus.
        if (node != null && (parent instanceof ArrayNode || parent instanceof JSONObjectNode)) {
            JMenu insertBeforeMenu = new JMenu("Insert Before");
            // A new primitive starts as JSONObject.NULL, a placeholder the user can then edit.
            insertBeforeMenu.add(new JSONEditorAction("New Primitive") {
                public void doAction(ActionEvent e) {
                    node.insertBefore(JSONObject.NULL);
                }
            });
            insertBeforeMenu.add(new JSONEditorAction("New Object") {
                public void doAction(ActionEvent e) {
                    node.insertBefore(newObject());
                }
            });
            insertBeforeMenu.add(new JSONEditorAction("New Array") {
                public void doAction(ActionEvent e) {
                    node.insertBefore(newArray());
                }
            });
            add(insertBeforeMenu);

            JMenu insertAfterMenu = new JMenu("Insert After");
            insertAfterMenu.add(new JSONEditorAction("New Primitive") {
                public void doAction(ActionEvent e) {
                    node.insertAfter(JSONObject.NULL);
                }
            });
            insertAfterMenu.add(new JSONEditorAction("New Object") {
                public void doAction(ActionEvent e) {
                    node.insertAfter(newObject());
                }
            });
            insertAfterMenu.add(new JSONEditorAction("New Array") {
                public void doAction(ActionEvent e) {
                    node.insertAfter(newArray());
                }
            });
            add(insertAfterMenu);
        }
        if (node != null && parent instanceof ArrayNode) {
            // Move Up is hidden for the first element and Move Down for the last; for example, in
            // a three-element array the node at index 2 gives 2+1 == 3, so Move Down is not
            // offered.
            if (node.getIndex() != 0) {
                add(new JSONEditorAction("Move Up") {
                    public void doAction(ActionEvent e) {
                        node.moveUp();
                    }
                });
            }
            if (node.getIndex()+1 != parent.getChildCount()) {
                add(new JSONEditorAction("Move Down") {
                    public void doAction(ActionEvent e) {
                        node.moveDown();
                    }
                });
            }
        }
        // The parent is a value node only when it is a primitive root reached by clicking empty
        // space, since node is null on that path.
        if (parent instanceof JSONValueNode) {
            // A primitive root can be wrapped into a new object or array that becomes the root
            add(new JSONEditorAction("Convert to Object") {
                public void doAction(ActionEvent e) {
                    Object o = ((JSONValueNode)parent).getValue();
                    JSONObject replacement = newObject();
                    // The replacement object is empty, so uniqueName picks a key that cannot
                    // clash, and the old value becomes its only property.
                    replacement.put(JSONTreeTableModel.uniqueName(null, replacement.keys()), o);
                    ((EditableJSONTreeTableModel)table.getTreeTableModel()).setRoot(replacement);
                }
            });
            add(new JSONEditorAction("Convert to Array") {
                public void doAction(ActionEvent e) {
                    Object o = ((JSONValueNode)parent).getValue();
                    JSONArray replacement = newArray();
                    // Index 0 of the new empty array makes a one-element array holding the old
                    // value.
                    replacement.put(0, o);
                    ((EditableJSONTreeTableModel)table.getTreeTableModel()).setRoot(replacement);
                }
            });
        } else if (node != null) {
            // Delete is offered for every clicked row unless the parent is a primitive value node.
            add(new JSONEditorAction("Delete") {
                public void doAction(ActionEvent e) {
                    node.remove();
                }
            });

        }
    }

    /**
     * Adds one submenu ending in Element for arrays or Property for objects; a null node or a
     * primitive adds nothing.
     */
    private void addInsertMenu(String label, final JSONNode node) {
        if (node instanceof ArrayNode) {
            JMenu menu = new JMenu(label + " Element");
            menu.add(new JSONEditorAction("New Primitive") {
                public void doAction(ActionEvent e) {
                    ((ArrayNode)node).append(JSONObject.NULL);
                }
            });
            menu.add(new JSONEditorAction("New Object") {
                public void doAction(ActionEvent e) {
                    ((ArrayNode)node).append(newObject());
                }
            });
            menu.add(new JSONEditorAction("New Array") {
                public void doAction(ActionEvent e) {
                    ((ArrayNode)node).append(newArray());
                }
            });
            add(menu);
        } else if (node instanceof JSONObjectNode) {
            JMenu menu = new JMenu(label + " Property");
            // A null property name is passed, leaving the choice of key to addProperty.
            menu.add(new JSONEditorAction("New Primitive") {
                public void doAction(ActionEvent e) {
                    ((JSONObjectNode)node).addProperty(null, JSONObject.NULL);
                }
            });
            menu.add(new JSONEditorAction("New Object") {
                public void doAction(ActionEvent e) {
                    ((JSONObjectNode)node).addProperty(null, newObject());
                }
            });
            menu.add(new JSONEditorAction("New Array") {
                public void doAction(ActionEvent e) {
                    ((JSONObjectNode)node).addProperty(null, newArray());
                }
            });
            add(menu);
        }
    }

    /**
     * Every object these actions create is an OrderedJsonObject, chosen only here.
     */
    private static JSONObject newObject() {
        return new OrderedJsonObject();
    }

    /**
     * Shared factory for the empty arrays used by every add, insert and convert action.
     */
    private static JSONArray newArray() {
        return new JSONArray();
    }
}
