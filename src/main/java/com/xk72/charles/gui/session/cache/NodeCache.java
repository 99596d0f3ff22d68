/*
 * Keeps a sorted, optionally filtered and size-capped list of the transaction nodes under one
 * session, each paired with a value that the subclass builds. The constructor walks the session
 * tree once. After that, model events are posted to the Swing event thread as tasks that call back
 * into addNode, removeNode or updateValue. Subclasses keep their values in step through
 * createValue and reindexValue, which receive the list index where a node was inserted or removed.
 */
package com.xk72.charles.gui.session.cache;

import com.xk72.charles.gui.navigator.ObserverList;
import com.xk72.charles.lib.SortedArrayList;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionMetrics;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public abstract class NodeCache extends ObserverList<ModelNode> implements ModelDescendantListener {
    protected SortedArrayList<ModelNode> nodes;
    /**
     * A key here marks a node as cached, which is how addNode skips duplicates. Because the keys
     * are weak, an entry can vanish once nothing else refers to its node.
     */
    final Map<ModelNode, Object> nodeValues = new WeakHashMap<ModelNode, Object>();

    private final NodeSelectionListener listener;
    private final Session session;
    private ModelNodeFilter filter;
    private int maxSize;
    private boolean updating;

    public NodeCache(Session session, NodeSelectionListener listener) {
        this.session = session;
        this.listener = listener;

        nodes = new SortedArrayList<ModelNode>(new NodeComparator());

        // Registering before the initial walk means nodes that appear during the walk arrive later
        // as queued tasks, and addNode skips any that are already cached.
        session.addModelDescendantListener(this);

        // populate runs inside this constructor, before any subclass constructor body, so fields
        // that a subclass assigns there are not yet set.
        populate();

        addDescendants(session);
    }

    protected abstract void populate();

    public final Session getSession() {
        return session;
    }

    /**
     * Recurses down to transaction nodes and adds them without looking below them. Each parent is
     * locked while its children are read.
     */
    private void addDescendants(ModelNode node) {
        if (isTransactionNode(node)) {
            addNode(node);
        } else {
            synchronized (node) {
                List children = node.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    addDescendants((ModelNode) children.get(i));
                }
            }
        }
    }

    private static boolean isTransactionNode(ModelNode childNode) {
        return (childNode instanceof TransactionMetrics);
    }

    /**
     * Acts only on a node that is not yet cached and that the current filter, if any, accepts. The
     * value is built with the sorted insertion index. The list is then trimmed from index 0 while
     * above maxSize, where 0 or less means no limit. Example: with maxSize 3 and three nodes
     * cached, a fourth makes the size 4 and one node is removed.
     */
    final synchronized void addNode(ModelNode node) {
        if (!nodeValues.containsKey(node) && (filter == null || filter.accept(node))) {
            updating = true;
            int index = nodes.addSorted(node);
            Object value = createValue(node, index);
            nodeValues.put(node, value);
            if (maxSize > 0) {
                while (nodes.size() > maxSize)
                    removeAt(0);
            }
            if (listener != null)
                listener.select(node);
            // Cleared before observers are told, so isUpdating is true only during insertion,
            // trimming and selection.
            updating = false;

            fireItems(node);
        }
    }

    public final boolean isUpdating() {
        return updating;
    }

    protected final synchronized Object getValue(ModelNode node) {
        return nodeValues.get(node);
    }

    /** Creates the value that represents the given node at the given index. */
    protected abstract Object createValue(ModelNode node, int index);

    /**
     * removeSorted gives -1 for a node that is not listed. Observers are told only when the node
     * also had a value.
     */
    final synchronized void removeNode(ModelNode node) {
        int index = nodes.removeSorted(node);
        if (index != -1) {
            Object value = nodeValues.remove(node);
            if (value != null) {
                reindexValue(index, value);
                fireRemoved(node);
            }
        }
    }

    public final int indexOfNode(ModelNode node) {
        return nodes.indexOf(node);
    }

    public final int size() {
        return nodes.size();
    }

    protected abstract void reindexValue(int index, Object value);

    private synchronized void removeAt(int i) {
        ModelNode node = nodes.remove(i);
        if (node != null) {
            Object value = nodeValues.remove(node);
            if (value != null) {
                reindexValue(i, value);
            }
        }
    }

    private synchronized ModelNode getAt(int i) {
        return nodes.get(i);
    }

    /**
     * Model events can arrive on any thread, so each change is posted and applied on the Swing
     * event thread in posting order. Non-transaction nodes are ignored.
     */
    public void modelDescendantAdded(ModelEvent event) {
        ModelNode node = (ModelNode) event.getSubject();
        if (isTransactionNode(node))
            SwingUtilities.invokeLater(new NodeAddTask(this, node));
    }

    public void modelDescendantRemoved(ModelEvent event) {
        ModelNode node = (ModelNode) event.getSubject();
        if (isTransactionNode(node))
            SwingUtilities.invokeLater(new NodeRemoveTask(this, node));
    }

    public void modelDescendantChanged(ModelEvent event) {
        ModelNode node = (ModelNode) event.getSource();
        if (isTransactionNode(node))
            SwingUtilities.invokeLater(new NodeUpdateTask(this, node));
    }

    protected abstract void updateValue(ModelNode node, Object value);

    /**
     * Drops cached nodes that the new filter rejects. Nodes return only through a re-walk of the
     * session, which runs only when a previous filter existed, since with no filter before nothing
     * was kept out.
     */
    public final synchronized void setFilter(ModelNodeFilter filter) {
        final boolean changed = this.filter != null;
        this.filter = filter;
        if (filter != null) {
            for (int i = 0; i < nodes.size(); i++) {
                if (!filter.accept((ModelNode) nodes.get(i))) {
                    removeAt(i);
                    // Removing a node shifts the next one into slot i, so i steps back to test it.
                    // With [a, b, c] and b rejected, c is checked at index 1.
                    i--;
                }
            }
        }
        // nodes rejected by the previous filter may be accepted now
        if (changed)
            addDescendants(session);
    }

    private ModelNodeFilter getFilter() {
        return filter;
    }

    private int getMaxSize() {
        return maxSize;
    }

    /**
     * Trims from index 0 down to the limit, or re-walks the session to refill when below it. A
     * limit of 0 or less is stored without re-adding nodes that were trimmed earlier.
     */
    public final synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        if (maxSize > 0) {
            while (nodes.size() > maxSize)
                removeAt(0);
            if (nodes.size() < maxSize)
                addDescendants(session);
        }
    }
}
