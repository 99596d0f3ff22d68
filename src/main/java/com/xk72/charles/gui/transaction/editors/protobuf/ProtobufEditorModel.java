package com.xk72.charles.gui.transaction.editors.protobuf;

import com.ixvedor.session.SessionActions;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufValueNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewer;

/**
 * Tree table model for the protobuf editor. The tree is editable on the key of a map entry node, and the value of an entry node.
 */
public final class ProtobufEditorModel extends ProtobufTreeTableModel {
    /**
     * Constructs the model from the specified ProtobufViewer
     *
     * @param viewer
     */
    public ProtobufEditorModel(final ProtobufViewer viewer) {
        super(viewer, false);
    }

    /**
     * @param node   the node being considered
     * @param column column the column table is being displayed in
     * @return true if the passed in node is editable, false otherwise
     */
    @Override
    public final boolean isCellEditable(Object node, int column) {
        // Column 2 holds the value and is editable on every entry node; column 0 holds the key and
        // is editable only on map entries.
        if (node instanceof ProtobufEntryNode && column == 2) {
            return true;
        }
        if (node instanceof ProtobufEntryNode && ((ProtobufEntryNode)node).isEntry() && column == 0) {
            return true;
        }
        if (node instanceof ProtobufFieldNode && ((ProtobufFieldNode)node).isMapEntry() && column == 0) {
            return true;
        }
        return false;
    }

    /**
     * <p>Column 0 updates the key of a map entry after validating it against the parent map's key descriptor;
     * column 2 updates the value of an entry node. Errors are reported and leave the node unchanged.</p>
     *
     * @param value  the object to be set
     * @param node   the node to set
     * @param column column in the table that the value is set in
     */
    @Override
    public final void setValueAt(Object value, Object node, int column) {
        // An entry node may receive edits in both column 0 and column 2; each path catches its own
        // errors.
        if (node instanceof ProtobufEntryNode) {
            if (column == 0) {
                try {
                    // Assumes a key-editable entry's parent is a MapEntryNode, which isEditable
                    // ensures only for isEntry nodes.
                    final MapEntryNode parent = (MapEntryNode)((ProtobufEntryNode)node).getParent();
                    /* parse the key here so that it validates before setting the key */
                    SessionActions.parseFieldValue(parent.getKeyDescriptor(), (String)value);
                    // The map builds its entries from the key labels, so renaming the node
                    // changes the key; the parent then records the field as changed.
                    ((ProtobufEntryNode)node).setName((String)value);
                    parent.onFieldChanged(parent.getFieldDescriptor());
                }
                catch (Exception ex) {
                    // Every failure, including a bad cast or parse, is reported to the user rather
                    // than thrown out of the table editor.
                    CharlesContext.getInstance().error("An error occurred updating the key value: " + ex.getMessage());
                }
            }
            if (column == 2) {
                try {
                    // The editor's delete key sets null, which clears the value.
                    if (value == null) {
                        ((ProtobufEntryNode)node).clear();
                    } else {
                        ((ProtobufEntryNode)node).setText((String)value);
                    }
                }
                catch (Exception ex) {
                    CharlesContext.getInstance().error("An error occurred updating the value: " + ex.getMessage());
                }
            }
        }
        // A field node reaches this only in column 0, and isEditable allows that only when it is a
        // map entry.
        if (node instanceof ProtobufFieldNode && column == 0) {
            try {
                final MapEntryNode parent = (MapEntryNode)((ProtobufFieldNode)node).getParent();
                /* parse the key here so that it validates before setting the key */
                SessionActions.parseFieldValue(parent.getKeyDescriptor(), (String)value);
                ((ProtobufFieldNode)node).setName((String)value);
                parent.onFieldChanged(parent.getFieldDescriptor());
            }
            catch (Exception ex) {
                CharlesContext.getInstance().error("An error occurred updating the key value: " + ex.getMessage());
            }
        }
    }

    /**
     * <p>Returns the content held by the root node of the model, which must be a ProtobufValueNode.</p>
     */
    public final Object getRootContent() {
        // Callers must build the model over a ProtobufValueNode root; any other root throws
        // IllegalStateException.
        Object root = getRoot();
        if (root instanceof ProtobufValueNode) {
            return ((ProtobufValueNode)root).getValue();
        }
        throw new IllegalStateException("Root node must be a ContentNode");
    }
}
