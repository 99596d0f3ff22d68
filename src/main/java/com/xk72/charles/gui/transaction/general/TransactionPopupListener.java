/*
 * Mouse listener that opens a context menu for the nodes the owning TreeTableViewPanel holds. It
 * picks a transaction, path, host or multiple-node menu from how many nodes there are and from the
 * type of a single node.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TransactionPopupListener extends MouseAdapter
{
  private TreeTableViewPanel viewer;

  TransactionPopupListener(TreeTableViewPanel viewer)
  {
    super();
    this.viewer = viewer;
  }

  /**
   * Both press and release are checked, because AWT platforms differ on which of the two events
   * reports the popup trigger.
   */
  @Override
  public final void mousePressed(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      showPopupMenu(e);
    }
  }

  @Override
  public final void mouseReleased(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      showPopupMenu(e);
    }
  }

  private void showPopupMenu(MouseEvent e)
  {
    // The viewer's nodes are read when the event arrives, so the menu follows the current
    // selection; when the nodes are null, no menu is shown.
    if (viewer.nodes != null)
    {
      if (viewer.nodes.length == 1)
      {
        ModelNode item;
        // A single node of any other type gets no menu.
        if ((item = viewer.nodes[0]) instanceof Transaction)
        {
          TransactionViewerPopupMenu menu = new TransactionViewerPopupMenu((Transaction) item);
          menu.show(e);
        }
        else if (item instanceof Path)
        {
          PathPopupMenu menu = new PathPopupMenu((Path) item, null, null, null);
          menu.show(e);
        }
        else if (item instanceof Host)
        {
          HostPopupMenu menu = new HostPopupMenu((Host) item, null, null, null);
          menu.show(e);
        }
      }
      else
      {
        // Any length other than one reaches this branch, so an empty array also builds a
        // multiple-node menu.
        MultipleNodePopupMenu popup = new MultipleNodePopupMenu(viewer.nodes, null, null, null);
        popup.show(e);
      }
    }
  }
}
