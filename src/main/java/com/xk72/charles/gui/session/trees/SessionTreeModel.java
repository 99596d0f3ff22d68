/*
 * Splits a session's hosts by the host filter. Matching hosts sit directly under the session, and
 * the rest sit under an "Other Hosts" node. When no host matches, all hosts sit under the session
 * and the group node is left out. primaryHostNodes and otherHostNodes track that split, while the
 * lists in childCache hold what the tree actually shows. insertNode, removeNode and filterChanged
 * keep both in step, and collapse or expand the group when the number of matching hosts leaves or
 * reaches zero. The constructor registers with the filter registry so that filterChanged runs on
 * filter changes.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.FilterChangeListener;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SessionTreeModel extends AbstractSessionTreeModel implements FilterChangeListener {

  private final LocationFilterRegistry hostFilter;

  /**
   * Used as the childCache key for the group's list and handed to every NodeOrderComparator.
   */
  final ModelNode otherHostsNode;

  /**
   * This same list is the one OtherHostsNode returns as its contained nodes.
   */
  private final List<ModelNode> otherHostNodes = new ArrayList<ModelNode>();

  private final List<ModelNode> primaryHostNodes = new ArrayList<ModelNode>();

  public SessionTreeModel(LocationFilterRegistry hostFilter, Session session) {
    super(session);
    this.hostFilter = hostFilter;
    this.hostFilter.addFilterListener(this);
    otherHostsNode = new OtherHostsNode(session, otherHostNodes);

    // Despite the local names, rootChildren is the session's shown list and primaryHosts is the
    // group node's list; both are registered in childCache before they are filled.
    List<ModelNode> primaryHosts = new ArrayList<ModelNode>();
    List<ModelNode> rootChildren = new OtherHostsPathList(this);

    childCache.put(session, rootChildren);
    childCache.put(otherHostsNode, primaryHosts);
    // The cast requires every session child to be a Host.
    for (ModelNode child : session.getChildren()) {
      if (hostFilter.matches((Host) child)) {
        primaryHostNodes.add(child);
      } else {
        otherHostNodes.add(child);
      }
    }
    if (primaryHostNodes.isEmpty()) {
      // no enabled hosts... so there's no separation between the primary and other hosts
      rootChildren.addAll(otherHostNodes);
    } else {
      // E.g. hosts a and b with only a matching: the session shows [a, Other Hosts] and the group
      // shows [b].
      rootChildren.addAll(primaryHostNodes);
      primaryHosts.addAll(otherHostNodes);
      rootChildren.add(otherHostsNode);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.xk72.charles.gui.session.FilterChangeListener#filterChanged()
   */
  @Override
  public final void filterChanged() {
    // The tracking lists are rebuilt from scratch, then the shown lists are adjusted; a node is
    // removed from its old side only when insertChild returns true for the new side.
    primaryHostNodes.clear();
    otherHostNodes.clear();
    for (ModelNode child : session.getChildren()) {
      if (hostFilter.matches((Host) child)) {
        primaryHostNodes.add(child);
      } else {
        otherHostNodes.add(child);
      }
    }
    // Here primaryHosts is the session's shown list and otherHosts is the group's.
    List<ModelNode> primaryHosts = getChildList(session, false);
    List<ModelNode> otherHosts = getChildList(otherHostsNode, false);
    if (primaryHostNodes.isEmpty()) {
      // With no matching host, the group's children move up under the session, the group node is
      // removed and its list is emptied.
      for (ModelNode node : otherHosts) {
        insertChild(session, primaryHosts, node);
      }
      removeChild(session, primaryHosts, otherHostsNode);
      otherHosts.clear();
    } else {
      // Otherwise the group node is put under the session first, then each host is moved to its
      // side.
      insertChild(session, primaryHosts, otherHostsNode);
      for (ModelNode node : primaryHostNodes) {
        if (insertChild(session, primaryHosts, node)) {
          removeChild(otherHostsNode, otherHosts, node);
        }
      }
      for (ModelNode node : otherHostNodes) {
        if (insertChild(otherHostsNode, otherHosts, node)) {
          removeChild(session, primaryHosts, node);
        }
      }
    }
  }

  /**
   * Used when the first matching host arrives: e.g. the session shows [x, y]; afterwards the group
   * holds [x, y] and the session shows only the group, with one structure-changed event.
   */
  private void collapseOtherHosts() {
    List<ModelNode> primaryHosts = getChildList(session, false);
    List<ModelNode> otherHosts = getChildList(otherHostsNode, false);
    otherHosts.addAll(primaryHosts);
    primaryHosts.clear();
    primaryHosts.add(otherHostsNode);
    fireStructureChanged(session);
  }

  /**
   * Inverse of collapseOtherHosts, used when the last matching host goes: the group's hosts move
   * up under the session and the group node is dropped.
   */
  private void expandOtherHosts() {
    List<ModelNode> primaryHosts = getChildList(session, false);
    List<ModelNode> otherHosts = getChildList(otherHostsNode, false);
    primaryHosts.remove(otherHostsNode);
    primaryHosts.addAll(otherHosts);
    otherHosts.clear();
    fireStructureChanged(session);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.trees.AbstractSessionTreeModel#setChildComparator(com.xk72.charles.model.ModelNode, java.util.Comparator)
   */
  @Override
  public final void setChildComparator(ModelNode node, Comparator<ModelNode> comparator) {
    // A comparator set on the session is also set on the group node, so both host lists sort the
    // same way.
    if (node == session) {
      super.setChildComparator(otherHostsNode, comparator);
    }
    super.setChildComparator(node, comparator);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.trees.AbstractSessionTreeModel#wrapComparator(java.util.Comparator)
   */
  @Override
  protected final NodeOrderComparator wrapComparator(Comparator<ModelNode> comparator) {
    // Every wrapped comparator is built with the group node, so NodeOrderComparator can treat it
    // specially.
    return new NodeOrderComparator(otherHostsNode, comparator);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.trees.AbstractSessionTreeModel#insertNode(com.xk72.charles.model.ModelNode, com.xk72.charles.model.ModelNode)
   */
  @Override
  public final void insertNode(ModelNode parent, ModelNode modelNode) {
    // The collapse check runs before the host is added to primaryHostNodes, because it tests for
    // the zero-to-one change. A non-matching host goes under the group only while some host
    // matches; otherwise it goes under the given parent.
    if (modelNode instanceof Host) {
      if (hostFilter.matches((Host) modelNode)) {
        if (primaryHostNodes.isEmpty()) {
          collapseOtherHosts();
        }
        primaryHostNodes.add(modelNode);
      } else {
        otherHostNodes.add(modelNode);
        if (!primaryHostNodes.isEmpty()) {
          super.insertNode(otherHostsNode, modelNode);
          return;
        }
      }
    }
    super.insertNode(parent, modelNode);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.trees.AbstractSessionTreeModel#removeNode(com.xk72.charles.model.ModelNode, com.xk72.charles.model.ModelNode)
   */
  @Override
  public final void removeNode(ModelNode parent, ModelNode child) {
    // The match is tested with the current filter. Removing the last matching host expands the
    // group back under the session, and removing the last host of either kind fires a full
    // structure change.
    if (child instanceof Host) {
      if (hostFilter.matches((Host) child)) {
        primaryHostNodes.remove(child);
        super.removeNode(parent, child);
        if (primaryHostNodes.isEmpty()) {
          expandOtherHosts();
        }
      } else {
        otherHostNodes.remove(child);
        if (primaryHostNodes.isEmpty()) {
          super.removeNode(parent, child);
        } else {
          super.removeNode(otherHostsNode, child);
        }
      }
      if (primaryHostNodes.isEmpty() && otherHostNodes.isEmpty()) {
        fireStructureChanged(session);
      }
    } else {
      super.removeNode(parent, child);
    }
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.trees.AbstractSessionTreeModel#getParentNode(com.xk72.charles.model.ModelNode)
   */
  @Override
  protected final ModelNode getParentNode(ModelNode modelNode) {
    // A host held in the group's list reports the group node as its parent, so tree paths go
    // through it.
    if (modelNode instanceof Host && this.getChildList(otherHostsNode, false).contains(modelNode)) {
      return otherHostsNode;
    }
    return super.getParentNode(modelNode);
  }
}
