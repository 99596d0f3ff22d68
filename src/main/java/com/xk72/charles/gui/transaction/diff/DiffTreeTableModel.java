/*
 * Wraps a tree-table model so that two trees can be shown side by side as a diff. Both trees are
 * flattened into snapshot lists and matched with a comparator. Each resulting span then marks
 * nodes as changed or removed, or adds placeholder DiffHole rows where the other tree has nodes
 * this one lacks. All marking happens in the constructor. Afterwards the tree methods splice the
 * holes into the delegate's child lists by position, and getState reports each object's state
 * code.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.glRW.glRW.glRW.PtVD;
import org.glRW.glRW.glRW.vIQL;

public final class DiffTreeTableModel implements TreeTableModel {
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.transaction.diff.DiffTreeTableModel");

  public static DiffTreeTableModel[] createDiffModels(TreeTableModel model1, TreeTableModel model2) {
    return createDiffModels(model1, model2, null);
  }

  /**
   * These state codes are returned by getState and stored as a DiffHole's type.
   */
  private static int NONE = 0;
  private static int REMOVED = 1;
  private static int ADDED = 2;
  private static int CHANGED = 3;
  private static int MOVED = 99;

  /**
   * Both models share one span list. The left model gets (list1, list2, true) and the right model
   * gets the lists swapped with false. A null comparator falls back to TreeNodeComparator.
   */
  public static DiffTreeTableModel[] createDiffModels(TreeTableModel model1, TreeTableModel model2, Comparator<TreeSnapshotNode> comparator) {
    final List<TreeSnapshotNode> list1 = TreeSnapshotNode.snapshot(model1);
    final List<TreeSnapshotNode> list2 = TreeSnapshotNode.snapshot(model2);

    if (comparator == null) {
      comparator = new TreeNodeComparator();
    }

    final PtVD<TreeSnapshotNode> sMatcher = new PtVD<TreeSnapshotNode>(list1, list2, comparator);
    final List<vIQL> spans = sMatcher.xUFT();

    final DiffTreeTableModel modelA = new DiffTreeTableModel(model1, spans, list1, list2, true);
    final DiffTreeTableModel modelB = new DiffTreeTableModel(model2, spans, list2, list1, false);
    return new DiffTreeTableModel[]{modelA, modelB};
  }

  private final TreeTableModel delegate;
  /**
   * Holes to splice among each node's children, keyed by the node's user object. The index
   * arithmetic treats each list as ordered by position.
   */
  private final Map<Object, List<DiffHole>> holesByParent = new HashMap<Object, List<DiffHole>>();

  private final Set<Object> changedNodes = new HashSet<Object>();
  private final Set<Object> removedNodes = new HashSet<Object>();
  private final Set<Object> movedNodes = new HashSet<Object>();

  private DiffTreeTableModel(final TreeTableModel toDecorate, final List<vIQL> diffSpans, final List<TreeSnapshotNode> thisList, final List<TreeSnapshotNode> otherList, final boolean leftActive) {
    delegate = toDecorate;

    // xUFT and QNfW always bound the left list, and PcqR and GyLP the right list, whichever side
    // this model shows. The this/other names match only the left model, which is why leftActive
    // picks the indexes.
    for (final vIQL span : diffSpans) {
      final int thisStart = span.xUFT();
      final int thisEnd = span.QNfW();
      final int otherStart = span.PcqR();
      final int otherEnd = span.GyLP();

      final boolean insertion = thisEnd == -1 && otherEnd != -1;
      final boolean deletion = otherEnd == -1 && thisEnd != -1;
      final boolean change = thisEnd != -1 && otherEnd != -1;

      // The range is empty here but present in the other tree. The other tree's nodes become ADDED
      // holes, placed after the node just before this side's start index.
      if (deletion && !leftActive || insertion && leftActive) {
        addHoles(leftActive ? thisStart : otherStart, leftActive ? otherStart : thisStart, leftActive ? otherEnd : thisEnd, ADDED, thisList, otherList);
      } else if (insertion && !leftActive || deletion && leftActive) {
        final int start = leftActive ? thisStart : otherStart;
        final int end = leftActive ? thisEnd : otherEnd;
        for (int idx = start; idx <= end; idx++) {
          final TreeSnapshotNode node = thisList.get(idx);
          removedNodes.add(node.getUserObject());
          markMovedAncestors(node.getParent());
        }
      } else if (change) {
        final int start = leftActive ? thisStart : otherStart;
        final int end = leftActive ? thisEnd : otherEnd;
        for (int idx = start; idx <= end; idx++) {
          final TreeSnapshotNode node = thisList.get(idx);
          changedNodes.add(node.getUserObject());
          markMovedAncestors(node.getParent());
        }

        final int otherOffset = leftActive ? otherStart : thisStart;
        final int otherLimit = leftActive ? otherEnd : thisEnd;
        // otherExpectedEnd is where the other range would end if it were as long as this one. For
        // example, this 4..5 and other 10..13 give 11, so other nodes 12 and 13 become CHANGED
        // holes after this node 5. An other range that is shorter or equal adds nothing.
        final int otherExpectedEnd = otherOffset + end - start;
        if (otherLimit > otherExpectedEnd) {
          addHoles(end + 1, otherExpectedEnd + 1, otherLimit, CHANGED, thisList, otherList);
        }
      }
    }
  }

  /**
   * Stops at the first node already marked. Each marked node's ancestors are marked too, so the
   * rest of the chain is already done.
   */
  private void markMovedAncestors(TreeSnapshotNode node) {
    while (node != null && !movedNodes.contains(node.getUserObject())) {
      movedNodes.add(node.getUserObject());
      node = node.getParent();
    }
  }

  private void addHoles(final int thisIndex, final int otherIndex, final int limit, final int type, final List<TreeSnapshotNode> thisList, final List<TreeSnapshotNode> otherList) {
    addHoles(thisIndex, otherIndex, otherIndex, limit, type, thisList, otherList);
  }

  /**
   * Mirrors otherList nodes insertionStart..limit. Placement uses the node at thisIndex - 1, so
   * thisIndex must be at least 1.
   */
  private void addHoles(final int thisIndex, final int otherIndex, final int insertionStart, final int limit, final int type, final List<TreeSnapshotNode> thisList, final List<TreeSnapshotNode> otherList) {
    // a hole has been detected/inserted in this tree, add them to the tree.
    final TreeSnapshotNode otherStartNode = otherList.get(insertionStart);
    final TreeSnapshotNode otherStartParent = otherStartNode.getParent();
    final int relativeDepth;
    
    // Figure out the depth of this hole relative to the last node in the other tree
    if (insertionStart > 0) {
      final TreeSnapshotNode other = otherList.get(otherIndex - 1);
      // For example, a depth-3 node following a depth-2 node gives +1, so the hole becomes
      // lastNode's first child.
      relativeDepth = otherStartNode.getDepth() - other.getDepth();
    } else {
      relativeDepth = 0;
    }
	
    // Peek at this tree and find the last equivalent present tree node.
    final TreeSnapshotNode lastNode = thisList.get(thisIndex - 1);

    // if the relative depth is positive, we're going to add a child to lastNode
    // if zero, then we're inserting after lastNode
    // if negative, then we're backing up the tree to lastNode's ancestor which is lower by that depth, then adding a hole after it
    // note that this all assumes that hole.position is actually used as the index when added as a child
    TreeSnapshotNode parentNode;
    final int insertionIndex;
    if (relativeDepth > 0) {
      parentNode = lastNode;
      insertionIndex = 0;
    } else if (relativeDepth == 0) {
      parentNode = lastNode.getParent();
      // The index comes from this wrapper, so holes already placed under the parent are counted.
      insertionIndex = getIndexOfChild(parentNode.getUserObject(), lastNode.getUserObject()) + 1;
	
    } else {
      TreeSnapshotNode ancestor = lastNode;
      // With -2, this climbs to lastNode's grandparent, and the hole goes right after it in that
      // node's parent.
      for (int i = 0; i < -relativeDepth; i++) {
        ancestor = ancestor.getParent();
      }
	  
      parentNode = ancestor.getParent();
      if (parentNode != null) {
        insertionIndex = getIndexOfChild(parentNode.getUserObject(), ancestor.getUserObject()) + 1;
      } else {
        // The climb reached the root, so the hole is appended after the root's last child.
        parentNode = ancestor;
        insertionIndex = getChildCount(parentNode.getUserObject());
      }
	  
    }
    markMovedAncestors(parentNode);

    // Maps each mirrored other-tree node to its hole so that deeper descendants can nest under it.
    final Map<TreeSnapshotNode, DiffHole> grandChildHoles = new HashMap<TreeSnapshotNode, DiffHole>();
    for (int idx = insertionStart, childPos = insertionIndex; idx <= limit; idx++) {
      final TreeSnapshotNode child = otherList.get(idx);
      // Siblings of the run's first node, compared by reference, become top-level holes at
      // consecutive positions.
      if (child.getParent() == otherStartParent) {
		    final Object parent = parentNode.getUserObject();
		    final int position = childPos++;
		    final int state = type;
		    final DiffHole hole = newHole(parent, position, state);
		    grandChildHoles.put(child, hole);
      } else {
        // The run has climbed out of its starting level. Placement restarts from this node and
        // this loop ends.
        if (!grandChildHoles.containsKey(child.getParent())) {
          // start this section again from the current node
          addHoles(thisIndex, insertionStart, idx, limit, type, thisList, otherList);
		      break;
        }

        final DiffHole parent = grandChildHoles.get(child.getParent());
        final DiffHole hole = new DiffHole(parent.getChildren().size(), type);
        grandChildHoles.put(child, hole);
        parent.addChild(hole);
      }
    }
  }

  private static DiffHole findHole(List<DiffHole> holes, int idx) {
    for (final DiffHole hole : holes) {
      if (hole.position == idx) {
        return hole;
      }
    }

    return null;
  }

  private DiffHole newHole(Object parent, int idx, int type) {
	List<DiffHole> holes = holesByParent.get(parent);
	if (holes == null) {
	  holes = new ArrayList<DiffHole>();
	  holesByParent.put(parent, holes);
	}
	
	DiffHole hole;
	// A taken position shifts to the next free one and logs a warning. For example, holes at 2 and
	// 3 turn a request for 2 into 4.
	while ((hole = findHole(holes, idx)) != null) {
	  if (LOG.isLoggable(Level.WARNING)) {
      LOG.warning("Conflict with existing hole at " + idx + " in " + parent);
    }
	  
	  idx++;
	}
	

	hole = new DiffHole(idx, type);
	holes.add(hole);
	return hole;
  }

  /**
   * Objects in several sets report the first match: changed, then removed, then moved.
   */
  public final int getState(Object object) {
    if (object instanceof DiffHole) {
      return ((DiffHole) object).getType();
    } else {
      if (changedNodes.contains(object)) {
        return CHANGED;
      } else if (removedNodes.contains(object)) {
        return REMOVED;
      } else if (movedNodes.contains(object)) {
        return MOVED;
      } else {
        return NONE;
      }
    }
  }

  // delegating methods below here.
  @Override
  public final Object getChild(Object obj, int index) {
    // Each hole passed shifts the delegate index back by one. For example, holes at 1 and 3 over
    // A, B, C give A, hole, B, hole, C, and index 2 returns delegate child 1 (B).
    if (obj instanceof DiffHole) {
      return ((DiffHole) obj).getChildren().get(index);
    }

    final List<DiffHole> holes = holesByParent.get(obj);
    if (holes != null && !holes.isEmpty()) {
      int offset = 0;
      for (int idx = 0; idx < holes.size(); idx++) {
        final DiffHole hole = holes.get(idx);
        if (index < hole.position) {
          return delegate.getChild(obj, index - offset);
        } else if (index == hole.position) {
          return hole;
        }

        offset++;
      }

      return delegate.getChild(obj, index - offset);
    } else {
      return delegate.getChild(obj, index);
    }
  }

  @Override
  public final int getChildCount(Object obj) {
    if (obj instanceof DiffHole) {
      final DiffHole hole = (DiffHole) obj;
      return hole.getChildren().size();
    } else {
      final List<DiffHole> holes = holesByParent.get(obj);
      if (holes != null && !holes.isEmpty()) {
        // Each hole adds one child beyond the delegate's count.
        return delegate.getChildCount(obj) + holes.size();
      } else {
        return delegate.getChildCount(obj);
      }
    }
  }

  @Override
  public final boolean isLeaf(Object obj) {
    if (obj instanceof DiffHole) {
      return ((DiffHole) obj).getChildren().isEmpty();
    } else {
      final List<DiffHole> holes = holesByParent.get(obj);
      // Any hole makes the node expandable, even if the delegate calls it a leaf.
      if (holes != null && !holes.isEmpty()) {
        return false;
      }

      return delegate.isLeaf(obj);
    }
  }

  @Override
  public final int getIndexOfChild(Object parent, Object child) {
    // This is the inverse of getChild. With holes at 1 and 3, delegate index 2 (C) becomes 4. A
    // child that is not found gives -1.
    if (parent instanceof DiffHole) {
      return ((DiffHole) parent).getChildren().indexOf(child);
    }

    final List<DiffHole> holes = holesByParent.get(parent);
    if (holes != null && !holes.isEmpty()) {
      if (child instanceof DiffHole) {
        for (int idx = 0; idx < holes.size(); idx++) {
          final DiffHole hole = holes.get(idx);
          if (hole == child) {
            return hole.getPosition();
          }
        }
        return -1;
      } else {
        final int index = delegate.getIndexOfChild(parent, child);
        if (index == -1) {
          return -1;
        }

        int offset = 0;
        for (int idx = 0; idx < holes.size(); idx++) {
          if (index + offset < holes.get(idx).position) {
            return index + offset;
          }

          offset++;
        }

        return index + offset;
      }
    } else {
      return delegate.getIndexOfChild(parent, child);
    }
  }

  @Override
  public final Object getValueAt(Object obj, int i) {
    // Holes have no cell values and cannot be edited.
    if (obj instanceof DiffHole) {
      return null;
    }

    return delegate.getValueAt(obj, i);
  }

  @Override
  public final void setValueAt(Object value, Object obj, int i) {
    if (obj instanceof DiffHole) {
      return;
    }

    delegate.setValueAt(value, obj, i);
  }

  @Override
  public final boolean isCellEditable(Object obj, int i) {
    if (obj instanceof DiffHole) {
      return false;
    }

    return delegate.isCellEditable(obj, i);
  }

  @Override
  public final Class<?> getColumnClass(int i) {
    // Columns, root and listeners come straight from the delegate. Holes change only the child
    // lists.
    return delegate.getColumnClass(i);
  }

  @Override
  public final int getColumnCount() {
    return delegate.getColumnCount();
  }

  @Override
  public final String getColumnName(int i) {
    return delegate.getColumnName(i);
  }

  @Override
  public final void addTreeModelListener(TreeModelListener l) {
    delegate.addTreeModelListener(l);
  }

  @Override
  public final Object getRoot() {
    return delegate.getRoot();
  }

  @Override
  public final void removeTreeModelListener(TreeModelListener l) {
    delegate.removeTreeModelListener(l);
  }

  @Override
  public final void valueForPathChanged(TreePath path, Object obj) {
    delegate.valueForPathChanged(path, obj);
  }
}
