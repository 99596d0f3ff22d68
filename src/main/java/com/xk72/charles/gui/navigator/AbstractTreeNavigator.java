/*
 * Shows navigator items as a Swing tree built on the model's tree model, with the root hidden,
 * drag and drop enabled, and change highlighting tied to a user-interface setting. A point or the
 * current selection is turned back into items by unwrapping DefaultMutableTreeNode user objects;
 * other nodes are returned as they are. Selecting by object uses TreeNavigatorModel.getPathFor. A
 * single object is handled through a deferred ExpandPathTask, while several objects are made
 * visible and selected at once. Tree selection changes call updateActionState.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.tree.HighlightTree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Base class for tree-based navigators backed by a {@link com.xk72.charles.gui.navigator.TreeNavigatorModel}.
 *
 * @param <T> The type of value provided by the node in the tree.
 */
public abstract class AbstractTreeNavigator<T> extends NavigatorView<T> implements TreeSelectionListener {
    protected HighlightTree tree;
    private final Class<T> elementType;
    private TreeNavigatorModel<T> model;

    public AbstractTreeNavigator(final TreeNavigatorModel<T> model, final Class<T> elementType) {
        super(model);
        this.elementType = elementType;
        final TreeModel treeModel = model.getTreeModel();
        final UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        // The highlighting flag is read once here; later changes arrive through the listener
        // registered below.
        this.tree = new NavigatorJTree(this, treeModel, userInterfaceConfiguration.isHighlightTreeChanges());
        // Insertions into the tree model are passed to ExpansionOnInsertListener for this
        // navigator.
        treeModel.addTreeModelListener(new ExpansionOnInsertListener(this));
        this.tree.putClientProperty("charles.Navigator", this);
        this.tree.addTreeSelectionListener(this);
        // With the root hidden and no root handles, the root's children appear as the top-level
        // rows.
        this.tree.setShowsRootHandles(false);
        this.tree.setRootVisible(false);
        this.tree.setDragEnabled(true);
        this.tree.setDropMode(DropMode.ON_OR_INSERT);
        UIUtils.styleTree(this.tree);
        // Listens only for the "highlightTreeChanges" property of the user-interface
        // configuration.
        userInterfaceConfiguration.addPropertyChangeListener("highlightTreeChanges", new HighlightingListener(this));
        // containsItem and selectItems read this model to look up paths.
        this.model = model;
    }

    @Override
    public final JComponent getComponent() {
        return this.tree;
    }

    @Override
    public final T getValueAt2(final int n, final int n2) {
        final int rowForLocation = this.tree.getRowForLocation(n, n2);
        final TreePath pathForLocation = this.tree.getPathForLocation(n, n2);
        // The row is checked before the path is used, because the point may fall outside every
        // row.
        if (rowForLocation != -1) {
            final Object lastPathComponent = pathForLocation.getLastPathComponent();
            if (lastPathComponent instanceof DefaultMutableTreeNode) {
                return (T) ((DefaultMutableTreeNode) lastPathComponent).getUserObject();
            }
            return (T) lastPathComponent;
        } else {
            return null;
        }
    }

    @Override
    public final T[] getSelectedNodes() {
        // getSelectionPaths returns null when nothing is selected, and this method then returns
        // null too.
        final TreePath[] selectionPaths = this.tree.getSelectionPaths();
        if (selectionPaths != null) {
            final List<T> list = new ArrayList<T>();
            TreePath[] array;
            for (int length = (array = selectionPaths).length, i = 0; i < length; ++i) {
                final TreePath treePath = array[i];
                final Object lastPathComponent = treePath.getLastPathComponent();
                if (lastPathComponent != null) {
                    Object userObject;
                    if (lastPathComponent instanceof DefaultMutableTreeNode) {
                        userObject = ((DefaultMutableTreeNode) lastPathComponent).getUserObject();
                    } else {
                        userObject = lastPathComponent;
                    }
                    // Nodes with a null user object are skipped, so three selected paths with one
                    // null user object give an array of two. If every node is skipped, the result
                    // is null.
                    if (userObject != null) {
                        list.add((T) userObject);
                    }
                }
            }
            if (!list.isEmpty()) {
                return list.toArray((T[]) Array.newInstance(this.elementType, list.size()));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public final void setRange(final int n, final int n2) {
        final TreePath pathForLocation = this.tree.getPathForLocation(n, n2);
        // Keeps the current selection when the path under the point is already part of it.
        if (!this.tree.isPathSelected(pathForLocation)) {
            this.tree.setSelectionPath(pathForLocation);
        }
    }

    @Override
    public final boolean containsItem(final T t) {
        final TreePath pathFor = this.model.getPathFor(t);
        if (pathFor != null) {
            // The path is handled later on the event thread, and true is returned before that
            // happens.
            SwingUtilities.invokeLater(new ExpandPathTask(this, pathFor));
            return true;
        }
        this.peer.fromComponent(t);
        return false;
    }

    /**
     * For several objects the paths are made visible and selected right away, not deferred as in
     * containsItem.
     */
    @Override
    public final boolean selectItems(final T[] array) {
        if (array.length == 1) {
            return this.containsItem(array[0]);
        }
        // Clearing first leaves only the found paths selected; an empty array returns false.
        this.tree.clearSelection();
        boolean b = false;
        for (final T t : array) {
            final TreePath pathFor = this.model.getPathFor(t);
            if (pathFor != null) {
                this.tree.makeVisible(pathFor);
                this.tree.addSelectionPath(pathFor);
                this.tree.scrollPathToVisible(pathFor);
                b = true;
            }
        }
        return b;
    }

    @Override
    public void valueChanged(final TreeSelectionEvent treeSelectionEvent) {
        // Unlike the table navigator, this runs on every selection event.
        this.updateActionState();
    }
}
