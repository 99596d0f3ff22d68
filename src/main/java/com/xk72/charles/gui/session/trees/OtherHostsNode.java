/*
 * Synthetic node labelled "Other Hosts" that groups hosts under a session. It has no Location, and
 * its children are the list given to the constructor, kept by reference so edits to that list show
 * up directly.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.NodeContainer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.net.Location;

import java.util.List;

public class OtherHostsNode extends ModelNode implements NodeContainer {

  private final List<ModelNode> otherHosts;

  public OtherHostsNode(Session session, List<ModelNode> otherHosts) {
    setParent(session);
    this.otherHosts = otherHosts;
  }

  @Override
  public String toString() {
    return "Other Hosts";
  }

  @Override
  public Location toLocation() {
    return null;
  }

  @Override
  public List<ModelNode> getContained() {
    return otherHosts;
  }
}
