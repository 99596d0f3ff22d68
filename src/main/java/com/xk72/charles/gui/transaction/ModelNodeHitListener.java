/*
 * Combines model-node viewing with a callback for a single find hit.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;

public interface ModelNodeHitListener extends ModelNodeView {

	void onHit(ModelNodeHit hit);

}
