/*
 * A Swing TreeModel over a Session, with the session as root and each node's children cached per
 * node in childCache. Changes arrive through insertNode, removeNode and nodeChanged. applyUpdate
 * finds the parent's cached list and hands it to one NodeListUpdater, which edits the list and
 * fires the matching TreeModelEvent. When a node's list was never built, its nearest cached
 * ancestor is told instead through the forwarder. Sorting is optional per node via
 * setChildComparator, and nodeChanged moves a node whose position breaks the sort before
 * announcing the change.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.PanelSaveTask;
import com.xk72.charles.gui.lib.tree.TreeTextProvider;
import com.xk72.charles.lib.SomewhatSortedArrayList;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SourceAware;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class AbstractSessionTreeModel implements TreeTextProvider, TreeModel {
    protected Session session;

    /**
     * Map from the node object -> the List of children of the node that should be visible in the UI
     */
    protected final Map<ModelNode, List<ModelNode>> childCache = new WeakHashMap<ModelNode, List<ModelNode>>();
    /**
     * Copy-on-write so a listener can add or remove itself while a fire loop is iterating; the
     * notifier classes read this list directly.
     */
    final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

    /**
     * One notifier per kind of change; applyUpdate picks one, and the forwarder is its fallback
     * when the target node has no cached child list.
     */
    private final NodeListUpdater insertUpdater = new NodesInsertedNotifier(this);
    private final NodeListUpdater removeUpdater = new NodesRemovedNotifier(this);
    private final NodeListUpdater changeUpdater = new NodesChangedNotifier(this);
    private final NodeListUpdater forwarder = new ListenerForwarder(this);

    public AbstractSessionTreeModel() {
    }

    /**
     * Seeds the root with an empty list rather than fetching, so the session starts childless and
     * only shows nodes later passed to insertNode.
     */
    public AbstractSessionTreeModel(Session session) {
        this.session = session;
        childCache.put(this.session, new ArrayList<ModelNode>());
    }

    /**
     * Drops every cached list and fires a structure change at the root; does nothing while no
     * session is set.
     */
    public final void reload() {
        if (session != null) {
            Session s = session;
            setSession(s);
        }
    }

    private Session getSession() {
        return session;
    }

    private void setSession(Session session) {
        this.session = session;
        childCache.clear();
        childCache.put(this.session, new ArrayList<ModelNode>());
        fireStructureChanged(this.session);
    }

    public void addTreeModelListener(TreeModelListener treeModelListener) {
        listeners.add(treeModelListener);
    }

    public void removeTreeModelListener(TreeModelListener treeModelListener) {
        listeners.remove(treeModelListener);
    }

    /**
     * Returns the caller's comparator unwrapped from its NodeOrderComparator, or null when the
     * node's list isn't cached or isn't a sorted list.
     */
    public final Comparator<ModelNode> getChildComparator(ModelNode node) {
        final List list;
        if ((list = getChildList(node, false)) == null || !(list instanceof SomewhatSortedArrayList)) {
            return null;
        }

        Comparator c = ((SomewhatSortedArrayList) list).getComparator();
        if (c instanceof NodeOrderComparator) {
            c = ((NodeOrderComparator) c).getDelegate();
        }
        return c;
    }    

    /**
     * Only a cached list is replaced: a null comparator rebuilds the default list from
     * fetchChildren, otherwise the current entries are copied into a sorted list. The structure
     * event fires even when nothing was cached.
     */
    public void setChildComparator(ModelNode node, Comparator<ModelNode> comparator) {
        List list;
        if ((list = getChildList(node, false)) != null) {
            final List newList;
            if (comparator == null) {
                newList = newChildList(node);
            } else {
                newList = new SomewhatSortedArrayList(wrapComparator(comparator));
                newList.addAll(list);
            }

            childCache.put(node, newList);
        }

        fireStructureChanged(node);
    }

    /**
     * Gives the wrapper no root, so ordering comes from the Path-before-Transaction rule and then
     * the caller's comparator.
     */
    protected NodeOrderComparator wrapComparator(Comparator<ModelNode> comparator) {
        return new NodeOrderComparator(null, comparator);
    }

    /**
     * Adds only if absent, and looks the index up after adding so the event reports wherever the
     * list placed the child; returns whether anything changed.
     */
    protected final boolean insertChild(ModelNode parent, List<ModelNode> parentChildren, ModelNode child) {
        if (!parentChildren.contains(child)) {
            parentChildren.add(child);

            final int i = parentChildren.indexOf(child);

            final TreeModelEvent event = new TreeModelEvent(this, getPath(parent), new int[] { i }, new Object[] { child });

            for (TreeModelListener l : listeners) {
                l.treeNodesInserted(event);
            }

            return true;
        } else {
            return false;
        }
    }

    // removes the child from the list and fires a plain removal event
    protected final boolean removeChild(ModelNode parent, List<ModelNode> parentChildren, ModelNode child) {
        return removeChild(parent, parentChildren, child, false);
    }

    /**
     * The preserveSelection form sends a SelectionPreservingTreeModelEvent, for a node taken out
     * only to be reinserted; returns false with no event when the child is absent.
     */
    private boolean removeChild(ModelNode parent, List<ModelNode> parentChildren, ModelNode child, boolean preserveSelection) {
        final int i;
        if ((i = parentChildren.indexOf(child)) >= 0) {
            parentChildren.remove(i);

            TreeModelEvent event;
            if (preserveSelection) {
                event = new SelectionPreservingTreeModelEvent(this, getPath(parent), new int[] { i }, new Object[] { child });
            } else {
                event = new TreeModelEvent(this, getPath(parent), new int[] { i }, new Object[] { child });
            }

            for (TreeModelListener l : listeners) {
                l.treeNodesRemoved(event);
            }

            return true;
        } else {
            return false;
        }
    }

    protected final void fireStructureChanged(ModelNode node) {
        final TreeModelEvent event = new TreeModelEvent(this, getPath(node));

        for (TreeModelListener l : listeners) {
            l.treeStructureChanged(event);
        }
    }

    /**
     * Nodes not attached to the session root are ignored. If the node's children were never
     * cached, no list is created; the node itself is instead reported to its parent through the
     * forwarder, recursing upward until a cached list is found. For example, an insert under an
     * unexpanded Path becomes a childInserted notice for that Path within its Host's list.
     */
    private void applyUpdate(ModelNode changingNode, ModelNode child, NodeListUpdater updater) {
        TreePath tp = getPath(changingNode);
        if (tp == null) {
            return;
        }
        List<ModelNode> children;
        if ((children = getChildList(changingNode, false)) == null) {
            // find first visible parent
            final ModelNode targetNode = changingNode;
            applyUpdate(getParentNode(targetNode), targetNode, forwarder);
            return;
        }

        updater.update(tp, children, child);
    }

    public void insertNode(ModelNode parent, ModelNode child) {
        applyUpdate(parent, child, insertUpdater);
    }

    /**
     * The cached list of a removed non-leaf is dropped, so a node added again fetches its children
     * afresh.
     */
    public void removeNode(ModelNode parent, ModelNode child) {
        applyUpdate(parent, child, removeUpdater);

        if (!isLeaf(child)) {
            childCache.remove(child);
        }
    }

    /**
     * Sorting runs first so the change event carries the node's index after any move.
     */
    public final void nodeChanged(ModelNode changingNode) {
        ensureSorted(changingNode);
        applyUpdate(getParentNode(changingNode), changingNode, changeUpdater);
    }

    /**
     * Walks from the node up to the root. At each level, a sorted parent list whose checkSorted
     * fails at the node's index has the node removed, with selection preserved, and reinserted, so
     * a changed sort key can reposition the node and then each ancestor.
     */
    private void ensureSorted(ModelNode changedNode) {
        ModelNode parent;
        while ((parent = getParentNode(changedNode)) != null) {
            List children;
            if ((children = getChildList(parent, false)) != null &&
                    children instanceof SomewhatSortedArrayList) {
                int i = children.indexOf(changedNode);
                if (!((SomewhatSortedArrayList) children).checkSorted(i)) {
                    removeChild(parent, children, changedNode, true);
                    insertChild(parent, children, changedNode);
                }
            }
            changedNode = parent;
        }
    }

    private void fireParentUpdate(ModelNode child) {
        applyUpdate(getParentNode(child), child, forwarder);
    }

    /**
     * Returns null when the child isn't in the list, and the notifiers then send nothing.
     */
    TreeModelEvent createEvent(TreePath tp, List<ModelNode> children, ModelNode child) {
        int index;
        if ((index = children.indexOf(child)) < 0) {
            return null;
        }
        return new TreeModelEvent(this, tp, new int[]{index}, new Object[] { child });
    }

    protected ModelNode getParentNode(ModelNode node) {
        return node.getParent();
    }

    /**
     * Recurses through getParentNode up to the session and returns null when the chain never
     * reaches it. For example, a Transaction under a Path under a Host gives [session, Host, Path,
     * Transaction].
     */
    public final TreePath getPath(ModelNode node) {
        if (node == null) {
            return null;
        }
        if (node == session) {
            return new TreePath(node);
        }
        TreePath parentPath;

        if ((parentPath = getPath(getParentNode(node))) == null) {
            return null;
        }
        return parentPath.pathByAddingChild(node);
    }

    public Object getRoot() {
        return session;
    }

    public int getChildCount(Object parent) {
        return getChildList((ModelNode) parent, true).size();
    }

    public Object getChild(Object parent, int index) {
        return getChildList((ModelNode) parent, true).get(index);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return getChildList((ModelNode) parent, true).indexOf(child);
    }

    /**
     * With create true, a missing list is built from fetchChildren and stored, as the TreeModel
     * getters require. With false, a missing list returns null, which applyUpdate and the
     * comparator methods treat as not shown.
     */
    public final List<ModelNode> getChildList(ModelNode key, boolean create) {
        List val;
        if ((val = childCache.get(key)) == null && create) {
            val = newChildList(key);

            childCache.put(key, val);
        }
        return val;
    }

    private List<ModelNode> newChildList(ModelNode key) {
        return new PathsFirstList(this, fetchChildren(key));
    }

    protected List<ModelNode> fetchChildren(ModelNode node) {
        return node.getChildren();
    }

    /**
     * Only Transaction and SourceAware nodes are leaves; every other node is offered as
     * expandable, even with no children.
     */
    @Override
    public boolean isLeaf(Object node) {
        if (node instanceof Transaction)
            return true;
        if (node instanceof SourceAware)
            return true;

        return false;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Transactions and SourceAware nodes get a transaction label, the latter via their source;
     * every other value, Host and Path included, uses toString.
     */
    @Override
    public String convertValue(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof Transaction)
            return PanelSaveTask.transactionLabel((Transaction) value, false);
        if (value instanceof SourceAware)
            return PanelSaveTask.transactionLabel(((SourceAware) value).getSource(), false);
        if (value instanceof Host)
            return value.toString();
        if (value instanceof Path)
            return value.toString();

        return value.toString();
    }
}
