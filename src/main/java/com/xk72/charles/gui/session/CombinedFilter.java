/*
 * Model node filter that accepts a node only when both wrapped filters accept it. The second
 * filter is not consulted once the first one rejects the node.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;

final class CombinedFilter implements ModelNodeFilter {

    private ModelNodeFilter first;

    private ModelNodeFilter second;

    private AbstractSessionFrame frame;

    /**
     * Both filters must be non-null, since accept calls them without a check.
     */
    CombinedFilter(AbstractSessionFrame frame, ModelNodeFilter first, ModelNodeFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean accept(ModelNode node) {
        if (first.accept(node) && second.accept(node)) {
            return true;
        }
        return false;
    }
}
