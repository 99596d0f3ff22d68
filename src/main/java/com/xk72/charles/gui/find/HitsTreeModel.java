package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.trees.AbstractSessionTreeModel;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tree of search hits grouped under the session nodes they were found in; ModelNodeHit objects are
 * the only leaves.
 */
public final class HitsTreeModel extends AbstractSessionTreeModel {
    private static final Comparator<ModelNode> comparator = new HitComparator();
    
    /**
     * Running total of leaf hits; it must move in step with every add and remove so the status
     * label stays right.
     */
    private long hitCount = 0;
    
    public HitsTreeModel(Session session) {
        super(session);
    }

    /**
     * @return the number of hits in the model
     */
    public final long getSession() {
        return hitCount;
    }
    
    /**
     * Remove a node from the model, notifying the model of the change.<br>
     * This differs slightly from AbstractSessionTreeModel.removeNode(...) by also removing the given parentNode
     * once it has no children left.
     *
     * @param parentNode the parent of the node to remove
     * @param node the node to remove
     */
    @Override
    public final void removeNode(ModelNode parentNode, ModelNode node) {
        if(isLeaf(node)) {
            hitCount--;
        } else {
            // Removing a branch subtracts every hit beneath it, counted before the node is
            // detached.
            hitCount -= countMatches(node);
        }
        
        super.removeNode(parentNode, node);
        
        // Pruning walks upward: a parent left empty is removed too, which may empty its own
        // parent, until a node without a parent is reached.
        List<ModelNode> siblings = getChildList(parentNode, true);
        if(siblings.isEmpty()) {
            ModelNode grandparent = parentNode.getParent();
            if(grandparent != null) removeNode(grandparent, parentNode);
        }
    }
    
    @Override
    protected final List<ModelNode> fetchChildren(ModelNode parent) {
        // Children are never loaded lazily; they exist only once addHits inserts them.
        return Collections.emptyList();
    }
    
    @Override
    public final boolean isLeaf(Object node) {
        return node instanceof ModelNodeHit;
    }
    
    @Override
    public final String convertValue(Object node, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        StringBuilder buf = new StringBuilder(super.convertValue(node, selected, expanded, leaf, row, hasFocus));
        
        if(!isLeaf(node)) {
            // On a Path this sums hits across the whole subtree; on any other node it counts
            // direct children.
            int count = countMatches(node);
            if(count == 1) {
                buf.append(" (1 match)");
            } else {
                buf.append(" (")
                    .append(NumberFormatter.getInstance().format(count))
                    .append(" matches)");
            }
        }
        
        return buf.toString();
    }
    
    private int countMatches(Object node) {
        if(node instanceof Path) {
            int result = 0;
            
            for(Object child : getChildList((ModelNode) node, true)) {
                result += countMatches(child);
            }
            
            return result;
        } else {
            return getChildList((ModelNode) node, true).size();
        }
    }
    
    /**
     * Inserts new hits into the hits tree model, firing structure changed events once for each run of hits
     * that share the same parent.
     * 
     * @param hits the hits to add
     */
    /**
     * Drops all hits, before a new search.
     */
    public final void clear() {
        hitCount = 0;
        reload();
    }

    public final void addHits(List<ModelNodeHit> hits) {
        // Hits are expected in runs that share a parent; each change of parent inserts the new
        // parent and refreshes the previous one, so grouped input fires one update per run.
        hitCount += hits.size();
        
        ModelNode lastParent = null;
        
        for(ModelNodeHit hit : hits) {
            ModelNode parent = hit.getParent();
            
            if(lastParent == parent) {
                getChildList(parent, true).add(hit);
            } else {
                fireParentUpdate(parent);
                
                // Hits under one node are kept in where, then start order.
                if(getChildComparator(parent) == null) {
                    getChildList(parent, true);
                    this.setChildComparator(parent, comparator);
                }
                
                getChildList(parent, true).add(hit);
                
                this.ensureSorted(lastParent);
                
                lastParent = parent;
            }
        }
        
        // The last run has no following change of parent, so it is refreshed here; lastParent is
        // null when hits is empty.
        ensureSorted(lastParent);
    }
    
    private void ensureSorted(ModelNode lastParent) {
        if(lastParent != null) {
            this.fireStructureChanged(lastParent);
            
            ModelNode node = lastParent;
            // Every ancestor up to but not including the session is redrawn so its match count
            // updates; lastParent must descend from the session or the walk runs off the top.
            while(node != this.session) {
                this.nodeChanged(node);
                node = node.getParent();
            }
        }
    }
    
    private void fireParentUpdate(ModelNode parent) {
        ModelNode grandparent = parent.getParent();
        
        // Ancestors not yet in the tree are inserted top-down first, so each parent exists before
        // its child is inserted.
        if(grandparent != this.session && !this.newChildList(grandparent)) {
            fireParentUpdate(grandparent);
        }
        
        getChildList(grandparent, true);
        super.insertNode(grandparent, parent);
    }
    
    // True if the node is the session or is already listed under its parent.
    private boolean newChildList(ModelNode parent) {
        if(parent == this.session) return true;
        
        List<ModelNode> list = getChildList(parent.getParent(), true);
        if(list != null && list.contains(parent)) return true;
        
        return false;
    }
}
