/*
 * Tree navigator over breakpoint hits that allows one selected hit at a time and draws each row
 * with BreakpointsTreeCellRenderer.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.AbstractTreeNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;

import javax.swing.tree.TreeSelectionModel;

final class BreakpointsNavigator extends AbstractTreeNavigator<BreakpointHit> {
  public BreakpointsNavigator(TreeNavigatorModel<BreakpointHit> model) {
    super(model, BreakpointHit.class);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new BreakpointsTreeCellRenderer());
  }
}
