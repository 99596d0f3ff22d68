/*
 * Drag-and-drop and clipboard support for the JSON tree table. Export wraps the selected nodes in
 * a NodeListTransferable. Import re-parses each node's JSON text and inserts the copy into an
 * object or array node. The target is found by resolveDropTarget, which maps a drop location or
 * the current selection to a parent and child index. For a move, the target inserts the copies
 * first, and exportDone then removes the source nodes. Both canImport and importData refuse to
 * move a node into itself or one of its descendants.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.json.ArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONObjectNode;
import com.xk72.json.JsonUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.json.JSONException;

public class JSONTransferHandler extends TransferHandler {
  private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.editors.json.JSONTransferHandler");
  static final DataFlavor JSON_FLAVOR = new DataFlavor(JSONNode.class, "JSON");

  @Override
  public boolean canImport(TransferSupport support) {
    try {
      // Only the in-process node-list flavor is accepted; plain strings on the clipboard are not
      // imported.
      if (support.isDataFlavorSupported(JSON_FLAVOR)) {
        if (support.isDrop()) {
          InsertionPoint ip = resolveDropTarget(support);
          // Only containers can receive children, so a drop that resolves onto a value node is
          // refused.
          if (ip.getNode() instanceof JSONObjectNode || ip.getNode() instanceof ArrayNode) {
            if (support.getDropAction() == MOVE) {
              Transferable t = support.getTransferable();
              // The transfer data is the List built in createTransferable, not a single JSONNode.
              List<JSONNode> jsonNodes = (List<JSONNode>) t.getTransferData(JSON_FLAVOR);

              // a node must not be moved into itself or one of its descendants
              for (JSONNode jsonNode : jsonNodes) {
                // This walks from the drop target up to the root. Example: dragging node A onto
                // its child B starts at B, steps to B's parent A, matches, and returns false.
                JSONNode jn = ip.getNode();
                while (jn != null) {
                  if (jn == jsonNode) {
                    return false;
                  }
                  jn = jn.getParent();
                }
              }
              return true;
            } else {
              return true;
            }
          } else {
            return false;
          }
        } else {
          // Pastes are accepted here without a target check; importData checks the target itself.
          return true;
        }
      } else {
        return false;
      }
    } catch (UnsupportedFlavorException e) {
      LOGGER.log(Level.WARNING, "Error importing JSON data", e);
      return false;
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Error importing JSON data", e);
      return false;
    }
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    JTreeTable treeTable = (JTreeTable) c;
    List<JSONNode> list = new ArrayList<JSONNode>();
    // getSelectionPaths returns null when nothing is selected, which yields an empty transfer
    // list.
    TreePath[] treePaths = treeTable.getTree().getSelectionPaths();
    if (treePaths != null) {
      for (TreePath treePath : treePaths) {
        list.add((JSONNode) treePath.getLastPathComponent());
      }
    }
    return new NodeListTransferable(list);
  }

  private static List<JSONNode> getSelectedNodes(JComponent c) {
    JTreeTable treeTable = (JTreeTable) c;
    List<JSONNode> list = new ArrayList<JSONNode>();
    TreePath[] treePaths = treeTable.getTree().getSelectionPaths();
    if (treePaths != null) {
      for (TreePath treePath : treePaths) {
        list.add((JSONNode) treePath.getLastPathComponent());
      }
    }
    return list;
  }

  @Override
  protected void exportDone(JComponent c, Transferable data, int action) {
    // A copy leaves the source alone. A move deletes the originals after the target has inserted
    // its re-parsed copies.
    if (action == MOVE) {
      try {
        List<JSONNode> jsonNodes = (List<JSONNode>) data.getTransferData(JSON_FLAVOR);
        for (Iterator iterator = jsonNodes.iterator(); iterator.hasNext(); ) {
          JSONNode jsonNode = (JSONNode) iterator.next();
          jsonNode.remove();
        }
      } catch (UnsupportedFlavorException e) {
        LOGGER.log(Level.WARNING, "Error exporting JSON data", e);
      } catch (IOException e) {
        LOGGER.log(Level.WARNING, "Error exporting JSON data", e);
      }
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    return TransferHandler.COPY_OR_MOVE;
  }

  @Override
  public boolean importData(TransferSupport support) {
    try {
      if (support.isDataFlavorSupported(JSON_FLAVOR)) {
        Transferable t = support.getTransferable();
        List<JSONNode> jsonNodes = (List<JSONNode>) t.getTransferData(JSON_FLAVOR);

        // An empty selection is a successful no-op.
        if (jsonNodes.isEmpty()) {
          return true;
        }

        InsertionPoint ip = resolveDropTarget(support);

        if (!(ip.getNode() instanceof JSONObjectNode) && !(ip.getNode() instanceof ArrayNode)) {
          return false;
        }
        // The cycle check is repeated because importData can be reached without canImport's checks
        // having passed for this exact drop.
        if (support.isDrop() && support.getDropAction() == MOVE) {
          for (JSONNode jsonNode : jsonNodes) {
            JSONNode jn = ip.getNode();
            while (jn != null) {
              if (jn == jsonNode) {
                return false;
              }
              jn = jn.getParent();
            }
          }
        }
        for (JSONNode jsonNode : jsonNodes) {
          try {
            // Serializing and re-parsing produces an independent value, so deleting the source
            // node after a move does not affect the inserted copy.
            Object tObj = JsonUtils.parse(jsonNode.toJSONString());
            if (ip.getNode() instanceof ArrayNode) {
              ((ArrayNode) ip.getNode()).insert(ip.getIndex(), tObj);
            } else if (ip.getNode() instanceof JSONObjectNode) {
              // Object targets keep the moved node's original key, placed at the insertion index.
              if (ip.getNode().getChild(jsonNode.getIndex()) == jsonNode) {
                ((JSONObjectNode) ip.getNode()).insertProperty(jsonNode.getKey(), ip.getIndex(), tObj);
              } else {
                ((JSONObjectNode) ip.getNode()).insertProperty(jsonNode.getKey(), ip.getIndex(), tObj);
              }
            }
          } catch (JSONException e) {
            // A node whose JSON fails to parse is skipped and logged. The rest are still inserted,
            // and the import still reports success.
            LOGGER.log(Level.WARNING, "Error inserting content: " + jsonNode.toJSONString(), e);
          }
        }

        return true;
      } else {
        return false;
      }
    } catch (UnsupportedFlavorException e) {
      LOGGER.log(Level.WARNING, "Error importing JSON data", e);
      return false;
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Error importing JSON data", e);
      return false;
    }
  }

  /**
   * Maps a drop or paste to the parent node and child index where new nodes go.
   */
  private static InsertionPoint resolveDropTarget(TransferSupport support) {
    JTreeTable treeTable = (JTreeTable) support.getComponent();
    JSONNode parent;
    int index;
    if (support.isDrop()) {
      JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
      // A drop below the last row appends to the root's children.
      if (location.getRow() < 0) {
        parent = (JSONNode) treeTable.getTree().getModel().getRoot();
        index = parent.getChildCount();
      } else if (location.isInsertRow()) {
        int row = treeTable.rowAtPoint(location.getDropPoint());

        // The cursor is over the upper part of that row, so the new node goes before its node, as
        // a sibling.
        if (row == location.getRow()) {
          TreePath targetPath = treeTable.getTree().getPathForRow(location.getRow());
          JSONNode targetNode = (JSONNode) targetPath.getLastPathComponent();
          parent = targetNode.getParent();
          index = targetNode.getIndex();
        } else {
          TreePath targetPath = treeTable.getTree().getPathForRow(row);
          JSONNode targetNode = (JSONNode) targetPath.getLastPathComponent();
          parent = targetNode.getParent();
          index = targetNode.getIndex() + 1;
        }
      } else {
        // A drop onto a row appends the new node as the last child of that row's node.
        TreePath targetPath = treeTable.getTree().getPathForRow(location.getRow());
        JSONNode targetNode = (JSONNode) targetPath.getLastPathComponent();
        parent = targetNode;
        index = targetNode.getChildCount();
      }
    } else {
      // A paste goes after the selected node as its sibling, or at the end of the root when
      // nothing is selected.
      int row = treeTable.getSelectedRow();
      if (row < 0) {
        parent = (JSONNode) treeTable.getTree().getModel().getRoot();
        index = parent.getChildCount();
      } else {
        TreePath tp = treeTable.getTree().getPathForRow(row);
        JSONNode aNode = (JSONNode) tp.getLastPathComponent();
        parent = aNode.getParent();
        index = aNode.getIndex() + 1;
      }
    }
    return new InsertionPoint(parent, index);
  }
}
