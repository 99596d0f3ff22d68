/*
 * List whose insert point is just after its leading block of Path entries. The binary search is
 * correct only while every Path comes before every other entry.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.util.List;

class PathsFirstList extends PathOrganisingList {
    final AbstractSessionTreeModel model;

    PathsFirstList(AbstractSessionTreeModel abstractSessionTreeModel, List list) {
        super(list);
        this.model = abstractSessionTreeModel;
    }

    // binary search for the first position after the leading Path entries
    @Override
    public int insertPoint(ModelNode node) {
        int high = super.size();
        int low = 0;
        // Worked case: for [Path, Path, Host], low=0, high=3 and mid=1 is a Path, so low=2; then
        // mid=2 is a Host, so high=2; the result is 2. An empty list returns 0.
        while (low < high) {
            // Half the width is added to low rather than halving low+high, which avoids int
            // overflow.
            int mid = low + ((high - low) / 2);
            if (super.get(mid) instanceof Path) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
