/*
 * Callback the node cache uses to select each node it has just added.
 */
package com.xk72.charles.gui.session.cache;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

public interface NodeSelectionListener {
    boolean select(ModelNode node);
    void select(ModelNodeHit node);
}
