package com.xk72.charles.gui.lib;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Information about user preference w/r/t unsaved changes
 */
public class DontShowAgainOption implements BooleanChangeCallback {
  private UnsavedChangesGuard owner;

  DontShowAgainOption(UnsavedChangesGuard owner) {
    this.owner = owner;
  }

  @Override
  public final void setSavePrompt(boolean checkMe) {
    // Only a checked box turns prompting off; unchecking it does not turn prompting back on.
    if (checkMe) {
      owner.panel.setPromptToSave(false);
    }
  }

  /**
   * The owner stays null here, so setSavePrompt(true) on such an instance throws
   * NullPointerException.
   */
  public DontShowAgainOption() {}

  /** Effectively unlimited recursion depth */
  private static final int MAX_DEPTH = Integer.MAX_VALUE;

  /**
   * All child Nodes from the Tree root will be recursively expanded
   */
  public static void expandTree(JTree tree, boolean isEdit) {
    // A depth of Integer.MAX_VALUE reaches the whole tree; the seen set stops repeats.
    setExpandedToDepth(tree, true, MAX_DEPTH);
  }

  /**
   * Set expanded state recursively from the root, up to the given depth
   *
   * @param tree  - the tree to work with
   * @param edit  - expanded state (<code>true</code> = expand, <code>false</code> = collapse)
   * @param depth - recursion depth, a positive number
   */
  public static void setExpandedToDepth(JTree tree, boolean edit, int depth) {
    Object root = tree.getModel().getRoot();
    TreePath path = new TreePath(root);
    setExpanded(tree, path, edit, depth);
  }

  /**
   * Recursively expand outline nodes from <code>path</code> down
   *
   * @param tree - tree on which to operate
   * @param path - path for which to set expanded state
   * @param edit - expanded state (<code>true</code> = expand, <code>false</code> = collapse)
   */
  public static void setExpandedFromPath(JTree tree, TreePath path, boolean edit) {
    setExpanded(tree, path, edit, MAX_DEPTH);
  }

  /**
   * Recursively expand outline nodes from <code>path</code> down (depth-limited).  Nodes already
   * visited are skipped, so cycles in the model do not recurse forever.
   *
   * @param tree - tree on which to operate
   * @param path - path for which to set expanded state
   * @param edit - <code>true</code> = expand, <code>false</code> = collapse
   * @param depth - recursion depth
   */
  public static void setExpanded(JTree tree, TreePath path, boolean edit, int depth) {
    // Each call starts with a fresh seen set, so nodes handled by earlier calls are processed
    // again.
    setExpandedRecursive(tree, path, edit, depth, new HashSet<Object>());
  }

  static void setExpandedRecursive(JTree tree, TreePath path, boolean edit, int depth, Set<Object> seen) {
    // Even at depth 0 the path itself is still expanded or collapsed below. For example, depth 2
    // from the root reaches the root, its children and its grandchildren.
    if (depth > 0) {
      Object node = path.getLastPathComponent();
      // The set uses equals, so equal nodes at different places count as one. Only the first one's
      // subtree is walked, but every such path is still expanded or collapsed.
      if (!seen.contains(node)) {
        seen.add(node);
        TreeModel model = tree.getModel();
        if (model.getChildCount(node) >= 0) {
          int count = model.getChildCount(node);
          for (int i = 0; i < count; i++) {
            Object child = model.getChild(node, i);
            TreePath childPath = path.pathByAddingChild(child);
            setExpandedRecursive(tree, childPath, edit, depth - 1, seen);
          }
        }
      }
    }
    // Children are handled before their parent
    if (edit) {
      tree.expandPath(path);
    } else {
      tree.collapsePath(path);
    }
  }

  /**
   * Return a collection of row expanded values
   */
  public static boolean[] getExpandedState(JTree tree) {
    // Only visible rows are counted, so the array records state by current row index.
    int rows = tree.getRowCount();
    boolean[] ret = new boolean[rows];
    for (int i = 0; i < rows; i++) {
      ret[i] = tree.isExpanded(i);
    }
    return ret;
  }

  /**
   * Recover node expanded table from array (of rows)
   */
  public static void restoreExpandedState(boolean[] es, JTree tree) {
    // Rows are handled in increasing order, so each expansion inserts the rows that later indexes
    // refer to. This only lines up when the tree has the same structure as when the state was
    // saved.
    for (int i = 0; i < es.length; i++) {
      if (es[i]) {
        tree.expandRow(i);
      } else {
        tree.collapseRow(i);
      }
    }
  }

  /**
   * Map traversing objects to new root
   */
  public static TreePath mapPath(TreePath path, JTree tree1, JTree tree2) {
    // The mapping goes by child index at each level. For example, root → 3rd child → 1st child
    // becomes the same positions under tree2's root. It returns null when a node is not a child of
    // its predecessor in tree1, or when tree2 has no child there.
    Object[] t0 = path.getPath();
    Object[] t = new Object[t0.length];
    // The path's own root is not compared; tree2's root always takes its place.
    t[0] = tree2.getModel().getRoot();
    for (int i = 1; i < t0.length; i++) {
      int j = tree1.getModel().getIndexOfChild(t0[i - 1], t0[i]);
      if (j == -1) {
        return null;
      }
      if (j >= tree2.getModel().getChildCount(t[i - 1])) {
        return null;
      }
      Object sub = tree2.getModel().getChild(t[i - 1], j);
      if (sub == null) {
        return null;
      }
      t[i] = sub;
    }
    return new TreePath(t);
  }

  public static TreePath mapPathByRow(TreePath path, JTree tree1, JTree tree2) {
    // This maps by visible row instead, and returns null when the path has no visible row in
    // tree1.
    int r = tree1.getRowForPath(path);
    if (r != -1) {
      return tree2.getPathForRow(r);
    }
    return null;
  }

  /**
   * Listen to expanded/collapsed events on both trees and mirror them onto the other tree
   *
   * @param tree1
   * @param tree2
   * @param isLinked - passed to the listeners of both trees
   */
  public static void linkTrees(JTree tree1, final JTree tree2, boolean isLinked) {
    // Each listener gets its own tree as source and the other as target, so changes mirror in both
    // directions.
    tree1.addTreeExpansionListener(new TreeExpansionSyncListener(isLinked, tree1, tree2));
    tree2.addTreeExpansionListener(new TreeExpansionSyncListener(isLinked, tree2, tree1));
  }

}
