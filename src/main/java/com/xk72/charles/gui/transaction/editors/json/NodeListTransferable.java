/*
 * Carries a list of selected JSON nodes for drag-and-drop or the clipboard. It offers the node
 * list itself for in-process imports, and a JSON text form for other targets.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Iterator;
import java.util.List;

final class NodeListTransferable implements Transferable {
  /**
   * The caller's list is stored as is, so the transfer holds the live nodes rather than copies.
   */
  private final List<JSONNode> nodes;

  NodeListTransferable(List<JSONNode> nodes) {
    this.nodes = nodes;
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor f) {
    if (JSONTransferHandler.JSON_FLAVOR.equals(f)) {
      return true;
    } else if (DataFlavor.stringFlavor.equals(f)) {
      return true;
    }
    return false;

  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{JSONTransferHandler.JSON_FLAVOR, DataFlavor.stringFlavor};
  }

  @Override
  public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
    if (JSONTransferHandler.JSON_FLAVOR.equals(f)) {
      return nodes;
    } else if (DataFlavor.stringFlavor.equals(f)) {
      // An empty list gives an empty string rather than "[]".
      if (nodes.isEmpty()) {
        return "";
      } else if (nodes.size() == 1) {
        return nodes.get(0).toJSONString();
      } else {
        // Several nodes are joined into a JSON array. Each node's text is followed by a comma, and
        // the last comma is overwritten with ']'. Example: nodes x and y build "[x,y," and then
        // "[x,y]".
        StringBuilder s = new StringBuilder();
        s.append('[');
        Iterator<JSONNode> iterator = nodes.iterator();
        while (iterator.hasNext()) {
          JSONNode next = iterator.next();
          s.append(next.toJSONString());
          s.append(',');
        }
        s.setCharAt(s.length() - 1, ']');
        return s.toString();
      }
    } else {
      // Any flavor other than these two is rejected as the Transferable contract requires.
      throw new UnsupportedFlavorException(f);
    }
  }
}
