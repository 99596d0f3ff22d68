/*
 * Compares snapshot nodes of two parsed XML trees for a diff, where zero means the two nodes are
 * treated as the same. Nodes are compared first by depth, then by their DOM user objects (node
 * type, name, then value), then by each snapshot's value array from index 1 on. compare and
 * compareEntries run identical steps on the same inputs.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.diff.TreeSnapshotNode;

import java.util.Comparator;

import org.w3c.dom.Node;

/*default*/ final class DiffNodeComparator implements Comparator {
  private static int compareEntries(TreeSnapshotNode t1, TreeSnapshotNode t2) {
    if (t1 == t2) return 0;
    if (t1 == null) return -1;
    if (t2 == null) return 1;
    // Depth is checked before content, so nodes at different levels never compare equal; for
    // example, depth 2 against depth 3 gives -1 whatever the elements hold.
    if (t1.getDepth() < t2.getDepth()) return -1;
    if (t1.getDepth() > t2.getDepth()) return 1;
    Object o1 = t1.getUserObject();
    Object o2 = t2.getUserObject();
    if (o1 != o2) {
      int i;
      if ((o1 instanceof Node) && (o2 instanceof Node)) {
        Node n1 = (Node) o1;
        Node n2 = (Node) o2;
        short s1 = n1.getNodeType();
        short s2 = n2.getNodeType();
        if (s1 < s2) return -1;
        if (s1 > s2) return 1;
        String s3 = n1.getNodeName();
        String s4 = n2.getNodeName();
        // Reference inequality is tested first, so the same string object or two nulls skip
        // straight on, while a lone null sorts before any string.
        if (s3 != s4) {
          if (s3 == null) return -1;
          if (s4 == null) return 1;
          if ((i = s3.compareTo(s4)) != 0) return i;
        }
        s3 = n1.getNodeValue();
        s4 = n2.getNodeValue();
        if (s3 != s4) {
          if (s3 == null) return -1;
          if (s4 == null) return 1;
          if ((i = s3.compareTo(s4)) != 0) return i;
        }
      } else if (!o1.equals(o2)) {
        return -1;
      }
    }
    Object o3[] = t1.getValues();
    Object o4[] = t2.getValues();
    if (o3 != o4) {
      // Index 0 of the value arrays is skipped, so nodes that differ only there still compare as
      // 0; unequal non-null entries return -1 rather than an ordering.
      for (int j = 1; j < o3.length; j++) {
        if (o3[j] != o4[j]) {
          if (o3[j] == null) return -1;
          if (o4[j] == null) return 1;
          if (!o3[j].equals(o4[j])) return -1;
        }
      }
    }
    return 0;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    // Both arguments are cast, so any other type throws ClassCastException; the steps that follow
    // match compareEntries exactly.
    TreeSnapshotNode t1 = (TreeSnapshotNode) o1;
    TreeSnapshotNode t2 = (TreeSnapshotNode) o2;
    if (t1 == t2) return 0;
    if (t1 == null) return -1;
    if (t2 == null) return 1;
    if (t1.getDepth() < t2.getDepth()) return -1;
    if (t1.getDepth() > t2.getDepth()) return 1;
    Object o3 = t1.getUserObject();
    Object o4 = t2.getUserObject();
    if (o3 != o4) {
      int i;
      if ((o3 instanceof Node) && (o4 instanceof Node)) {
        Node n1 = (Node) o3;
        Node n2 = (Node) o4;
        short s1 = n1.getNodeType();
        short s2 = n2.getNodeType();
        if (s1 < s2) return -1;
        if (s1 > s2) return 1;
        String s3 = n1.getNodeName();
        String s4 = n2.getNodeName();
        if (s3 != s4) {
          if (s3 == null) return -1;
          if (s4 == null) return 1;
          if ((i = s3.compareTo(s4)) != 0) return i;
        }
        s3 = n1.getNodeValue();
        s4 = n2.getNodeValue();
        if (s3 != s4) {
          if (s3 == null) return -1;
          if (s4 == null) return 1;
          if ((i = s3.compareTo(s4)) != 0) return i;
        }
      } else if (!o3.equals(o4)) {
        return -1;
      }
    }
    Object o5[] = t1.getValues();
    Object o6[] = t2.getValues();
    if (o5 != o6) {
      for (int j = 1; j < o5.length; j++) {
        if (o5[j] != o6[j]) {
          if (o5[j] == null) return -1;
          if (o6[j] == null) return 1;
          if (!o5[j].equals(o6[j])) return -1;
        }
      }
    }
    return 0;
  }
}
