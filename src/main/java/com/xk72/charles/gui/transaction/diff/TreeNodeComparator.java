/*
 * Orders tree snapshot nodes in this sequence: null first, then by depth, then by user object,
 * then column by column through the captured values. At each step a null sorts first, Comparable
 * objects use their own compareTo, and other objects compare by toString text. A shallower node
 * sorts before any deeper one, whatever their parents.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.Comparator;

public final class TreeNodeComparator implements Comparator {
	private int compareNodes(TreeSnapshotNode node1, TreeSnapshotNode node2) {
		if (node1 == node2) {
			return 0;
		} else if (node1 == null) {
			return -1;
		} else if (node2 == null) {
			return 1;
		}
		if (node1.depth < node2.depth) return -1;
		else if (node1.depth > node2.depth) return 1;

		if (node1.userObject != node2.userObject) {
			if (node1.userObject instanceof Comparable) {
				int compareResult = ((Comparable) node1.userObject).compareTo(node2.userObject);
				if (compareResult != 0) {
					return compareResult;
				}
			} else {
				int compareResult = compareStrings(node1.userObject.toString(), node2.userObject.toString());
				if (compareResult != 0) {
					return compareResult;
				}
			}
		}

		for (int i = 0; i < node1.values.length; i++) {
			Object v1 = node1.values[i];
			Object v2 = node2.values[i];
			if (v1 == v2) continue;

			if (v1 == null) {
				return -1;
			} else if (v2 == null) {
				return 1;
			}

			if (v1 instanceof Comparable) {
				int compareResult = ((Comparable) v1).compareTo(v2);
				if (compareResult != 0) {
					return compareResult;
				}
			} else {
				int compareResult = compareStrings(v1.toString(), v2.toString());
				if (compareResult != 0) {
					return compareResult;
				}
			}
		}
		return 0;
	}

	/**
	 * Null-first string comparison; non-null strings compare lexicographically by char value, so
	 * "B" sorts before "a".
	 */
	private static int compareStrings(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		} else if (s1 == null) {
			return -1;
		} else if (s2 == null) {
			return 1;
		} else {
			return s1.compareTo(s2);
		}
	}

	@Override
	public final int compare(Object obj1, Object obj2) {
		TreeSnapshotNode node1 = (TreeSnapshotNode) obj1;
		TreeSnapshotNode n2 = (TreeSnapshotNode) obj2;
		TreeSnapshotNode n1 = node1;
		if (n1 == n2) {
			return 0;
		} else if (n1 == null) {
			return -1;
		} else if (n2 == null) {
			return 1;
		}
		if (n1.depth < n2.depth) return -1;
		else if (n1.depth > n2.depth) return 1;

		if (n1.userObject != n2.userObject) {
			if (n1.userObject == null) {
				return -1;
			} else if (n2.userObject == null) {
				return 1;
			} else if (n1.userObject instanceof Comparable) {
				// compareTo receives the other user object directly, so user objects of mixed
				// types can throw ClassCastException.
				int compareResult = ((Comparable) n1.userObject).compareTo(n2.userObject);
				if (compareResult != 0) {
					return compareResult;
				}
			} else {
				int compareResult = compareStrings(n1.userObject.toString(), n2.userObject.toString());
				if (compareResult != 0) {
					return compareResult;
				}
			}
		}

		// Walks node1's values, so node2 must have at least as many; snapshots taken from one
		// model share a column count. Example: if the values are [GET, 200] and [GET, 404] and the
		// second column holds Integers, the first column ties and the second gives a negative
		// result.
		for (int i = 0; i < n1.values.length; i++) {
			Object v1 = n1.values[i];
			Object v2 = n2.values[i];
			if (v1 == v2) continue;

			if (v1 == null) {
				return -1;
			} else if (v2 == null) {
				return 1;
			}

			if (v1 instanceof Comparable) {
				int compareResult = ((Comparable) v1).compareTo(v2);
				if (compareResult != 0) {
					return compareResult;
				}
			} else {
				int compareResult = compareStrings(v1.toString(), v2.toString());
				if (compareResult != 0) {
					return compareResult;
				}
			}
		}
		return 0;
	}
}
