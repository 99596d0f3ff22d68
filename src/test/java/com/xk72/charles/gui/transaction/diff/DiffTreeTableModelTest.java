/*
 * Builds small tree-table models by hand and passes a left and right pair through
 * DiffTreeTableModel.createDiffModels. The tests then check the child counts, the state numbers
 * for each row, the hole rows and the view indexes that the two returned models report. The last
 * test links two plain Swing trees and expands rows in each in turn.
 */
package com.xk72.charles.gui.transaction.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;

import org.junit.jupiter.api.Test;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Two trees that differ in one value and one extra row: both sides line up row for row, the changed
 * row is marked on both, the extra row is marked on its side and left as a hole on the other; the
 * linked trees expand row for row.
 */
class DiffTreeTableModelTest {

	/**
	 * Wraps a root in a two-column model, Name then Value, so column 1 is the value column that
	 * getValueAt reads below.
	 */
	private static TreeTableRow model(DefaultTreeTableNode root) {
		TreeTableRow model = new TreeTableRow(root);
		model.addColumn("Name");
		model.addColumn("Value");
		return model;
	}

	@Test
	void marksChangedAddedAndUnchangedRows() {
		DefaultTreeTableNode leftRoot = new DefaultTreeTableNode("Response");
		DefaultTreeTableNode leftHost = new DefaultTreeTableNode("Host", "example.com");
		DefaultTreeTableNode leftStatus = new DefaultTreeTableNode("Status", "200");
		leftRoot.add(leftHost);
		leftRoot.add(leftStatus);
		leftRoot.add(new DefaultTreeTableNode("Size", "10"));

		DefaultTreeTableNode rightRoot = new DefaultTreeTableNode("Response");
		DefaultTreeTableNode rightHost = new DefaultTreeTableNode("Host", "example.com");
		DefaultTreeTableNode rightStatus = new DefaultTreeTableNode("Status", "404");
		DefaultTreeTableNode rightExtra = new DefaultTreeTableNode("Retry-After", "5");
		rightRoot.add(rightHost);
		rightRoot.add(rightStatus);
		rightRoot.add(new DefaultTreeTableNode("Size", "10"));
		rightRoot.add(rightExtra);

		DiffTreeTableModel[] models = DiffTreeTableModel.createDiffModels(model(leftRoot), model(rightRoot));
		DiffTreeTableModel left = models[0];
		DiffTreeTableModel right = models[1];

		// Left has three children and right has four, yet both report four, because the left side
		// gains a hole for the row only the right has.
		assertEquals(4, left.getChildCount(leftRoot));
		assertEquals(4, right.getChildCount(rightRoot));

		// The states as these checks show them: 0 for an equal row, 3 for a row whose value
		// differs (200 against 404), 1 for a row only on this side and 2 for a hole.
		assertEquals(0, left.getState(leftHost));
		assertEquals(0, right.getState(rightHost));
		assertEquals(3, left.getState(leftStatus));
		assertEquals(3, right.getState(rightStatus));

		assertEquals(1, right.getState(rightExtra));
		// Retry-After is the fourth right row, at index 3, so the left hole sits at index 3 too.
		Object hole = left.getChild(leftRoot, 3);
		assertTrue(hole instanceof DiffHole);
		assertEquals(2, left.getState(hole));
		assertEquals(null, left.getValueAt(hole, 1));
		// Real rows before the hole keep their own positions: Status is still at index 1.
		assertSame(leftStatus, left.getChild(leftRoot, 1));
	}

	/**
	 * Right inserts X and Y between A and B, so left gets holes at indexes 1 and 2 and B moves
	 * from model index 1 to view index 3. getChild and getIndexOfChild must agree on that shifted
	 * index.
	 */
	@Test
	void rowAfterTwoHolesKeepsItsViewIndex() {
		DefaultTreeTableNode leftRoot = new DefaultTreeTableNode("Response");
		DefaultTreeTableNode leftB = new DefaultTreeTableNode("B", "2");
		leftRoot.add(new DefaultTreeTableNode("A", "1"));
		leftRoot.add(leftB);

		DefaultTreeTableNode rightRoot = new DefaultTreeTableNode("Response");
		rightRoot.add(new DefaultTreeTableNode("A", "1"));
		rightRoot.add(new DefaultTreeTableNode("X", "9"));
		rightRoot.add(new DefaultTreeTableNode("Y", "8"));
		rightRoot.add(new DefaultTreeTableNode("B", "2"));

		DiffTreeTableModel left = DiffTreeTableModel.createDiffModels(model(leftRoot), model(rightRoot))[0];
		assertEquals(4, left.getChildCount(leftRoot));
		assertSame(leftB, left.getChild(leftRoot, 3));
		assertEquals(3, left.getIndexOfChild(leftRoot, leftB));
	}

	@Test
	void expandingInEitherLinkedTreeExpandsTheSameRowInTheOther() {
		// JTree shows the root expanded, so before any expansion the rows are root, A, B on the
		// left and root, C, D, E on the right.
		JTree left = new JTree(new DefaultTreeModel(node("root", node("A", node("a1"), node("a2")), node("B", node("b1")))));
		JTree right = new JTree(new DefaultTreeModel(node("root", node("C", node("c1")), node("D", node("d1")), node("E", node("e1")))));
		// Links the two trees so that expanding a row in either one expands the row with the same
		// number in the other.
		DontShowAgainOption.linkTrees(left, right, false);
		left.expandRow(1);
		assertTrue(right.isExpanded(1), "row 1 of the right tree");
		// left: root, A, a1, a2, B; right: root, C, c1, D, E
		right.expandRow(4);
		assertTrue(left.isExpanded(4), "row 4 of the left tree");
	}

	/**
	 * Builds a node with the given children added in order.
	 */
	private static DefaultMutableTreeNode node(String name, DefaultMutableTreeNode... children) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
		for (DefaultMutableTreeNode child : children) {
			node.add(child);
		}
		return node;
	}
}
