/*
 * Listens to a session's model events and applies them to a SessionTreeModel on the Swing event
 * thread. Each child or descendant add, change and remove becomes an InsertNodeTask,
 * NodeRefreshTask or RemoveNodeTask queued with SwingUtilities.invokeLater. Tree edits therefore
 * run later, in the order the events arrived, and not inside the listener call. It also gives the
 * navigator the tree model, node paths, child comparators and queued sorts.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.ObserverList;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.Comparator;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class SessionStructureTreeBuilder extends ObserverList<ModelNode> implements TreeNavigatorModel<ModelNode>,
    ModelDescendantListener, ModelListener {

  private static Logger log;

  static {
    Logger.getLogger("com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder");
  }

  /**
   * Package-private so the queued tasks can reach it; for example, NodeRefreshTask calls
   * nodeChanged on it.
   */
  final SessionTreeModel treeStructure;

  public SessionStructureTreeBuilder(Session session, LocationFilterRegistry hostFilter) {
    // The tree model is built before the listeners are registered, so no event can arrive before
    // it exists.
    treeStructure = new SessionTreeModel(hostFilter, session);

    session.addModelListener(this);
    session.addModelDescendantListener(this);
  }

  public final Comparator<ModelNode> getComparator(ModelNode node) {
    return treeStructure.getChildComparator(node);
  }

  public final void scheduleSort(ModelNode node, Comparator<ModelNode> comparator) {
    // The sort is queued behind any inserts or removes already waiting on the event thread.
    SwingUtilities.invokeLater(new SortNodeTask(this, node, comparator));
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TreeNavigatorModel#getTreeModel()
   */
  @Override
  public final TreeModel getTreeModel() {
    return treeStructure;
  }

  private TreePath pathFor(ModelNode node) {
    return treeStructure.getPath(node);
  }

  @Override
  public final void modelChildAdded(ModelEvent me) {
    // Direct-child events take the same path as descendant events, so both are handled alike.
    modelDescendantAdded(me);
  }

  @Override
  public final void modelChanged(ModelEvent me) {
    modelDescendantChanged(me);
  }

  @Override
  public final void modelChildRemoved(ModelEvent me) {
    modelDescendantRemoved(me);
  }

  @Override
  public final void modelDescendantAdded(ModelEvent me) {
    ModelNode source = (ModelNode) me.getSource();
    ModelNode subject = me.getSubject();
    // Source and subject are read now and handed to the task, which runs later on the event
    // thread.
    SwingUtilities.invokeLater(new InsertNodeTask(this, source, subject));
  }

  @Override
  public final void modelDescendantChanged(ModelEvent me) {
    // Changes that only add or remove referees never trigger a refresh.
    if (!me.isReferee()) {
      ModelNode source = (ModelNode) me.getSource();
      // Only the source node is refreshed, by a queued nodeChanged.
      SwingUtilities.invokeLater(new NodeRefreshTask(this, source));
    }
  }

  @Override
  public final void modelDescendantRemoved(ModelEvent me) {
    ModelNode source = (ModelNode) me.getSource();
    ModelNode subject = me.getSubject();
    SwingUtilities.invokeLater(new RemoveNodeTask(this, source, subject));
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TreeNavigatorModel#getPathFor(java.lang.Object)
   */
  @Override
  public final TreePath getPathFor(ModelNode value) {
    // The path is computed by the tree model at call time, so it reflects only tasks that have
    // already run.
    return pathFor((ModelNode) value);
  }
}
