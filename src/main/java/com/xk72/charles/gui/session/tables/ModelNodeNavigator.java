/*
 * Table navigator over ModelNode rows; it only hands its model and the ModelNode class to
 * AbstractTableNavigator.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.AbstractTableNavigator;
import com.xk72.charles.gui.navigator.TableNavigatorModel;
import com.xk72.charles.model.ModelNode;

@SuppressWarnings("serial")
public final class ModelNodeNavigator extends AbstractTableNavigator<ModelNode> {

  public ModelNodeNavigator(TableNavigatorModel<ModelNode> model) {
    super(model, ModelNode.class);
  }
}
