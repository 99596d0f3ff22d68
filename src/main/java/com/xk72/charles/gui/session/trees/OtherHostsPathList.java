/*
 * Child list that keeps the owner's otherHostsNode last. For example, with three entries ending in
 * otherHostsNode, insertPoint returns 2; otherwise it returns the size.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

class OtherHostsPathList extends PathOrganisingList {
    final SessionTreeModel owner;

    OtherHostsPathList(SessionTreeModel owner) {
        this.owner = owner;
    }

    public int insertPoint(ModelNode node) {
        final int s = size();
        if (s > 0 && get(s - 1) == owner.otherHostsNode) {
            return s - 1;
        }

        return s;
    }
}
