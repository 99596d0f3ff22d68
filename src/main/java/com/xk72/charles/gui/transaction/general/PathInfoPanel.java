/*
 * Shows the host, full path and an SSL Proxying note for a selected path as rows of a tree table.
 * addNodes creates the three rows under rootNode before the superclass adds its own, so it must
 * run before setNodes can fill them. setNodes reads only the first model node, casting it to Path,
 * and blanks every row when given null. In both cases the array is then passed on to the
 * superclass.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.ssl.SslProxyingTool;

public final class PathInfoPanel extends NodeDetailPanel
{
  private DefaultTreeTableNode hostNode;
  private DefaultTreeTableNode pathNode;
  private DefaultTreeTableNode notesNode;

  @Override
  protected final void addNodes()
  {
    hostNode = new DefaultTreeTableNode("Host");
    pathNode = new DefaultTreeTableNode("Path");
    notesNode = new DefaultTreeTableNode("Notes");
    // Rows appear in the order they are added, and super.addNodes runs afterwards so inherited
    // rows come below these three.
    rootNode.add(hostNode);
    rootNode.add(pathNode);
    rootNode.add(notesNode);
    super.addNodes();
  }

  @Override
  public final void setNodes(ModelNode[] modelNodes)
  {
    if (modelNodes != null)
    {
      // Only element 0 is read: an empty array throws ArrayIndexOutOfBoundsException, and a
      // non-Path element throws ClassCastException.
      Path path = (Path) modelNodes[0];
      Host host = path.getHost();
      hostNode.setValue(host);
      pathNode.setValue(path.getFullPathName());
      // Only SSL-capable hosts get a note about the SSL Proxying setting
      if (host != null && ProtobufSupport.isHttpsScheme(host.getProtocol()))
      {
        // The host is converted to a location and checked against the SSL Proxying selection,
        // which decides which of the two notes is shown.
        SslProxyingTool tool = new SslProxyingTool();
        if (tool.isSelectedLocation(host.toLocation()))
        {
          notesNode.setValue("SSL Proxying enabled for this host");
        }
        else
        {
          notesNode.setValue("SSL Proxying not enabled for this host. Enable in the Proxy Menu, SSL Proxying Settings");
        }
      }
      else
      {
        // A null host or a non-HTTPS scheme clears the note, so the previous path's note does not
        // remain.
        notesNode.setValue("");
      }
    }
    else
    {
      // Null input blanks all three rows instead of leaving the earlier values.
      hostNode.setValue("");
      pathNode.setValue("");
      notesNode.setValue("");
    }
    super.setNodes(modelNodes);
  }

}
