/*
 * Builds a small tree into a TreeTableRow model with three columns and drives a JTreeTable on the
 * event thread. The tree is a hidden root holding Cookies, which has two children, and Session.
 * Each test rebuilds the tree through build(), so tests share no nodes. The checks cover row
 * counts after expanding and collapsing, cell values taken from node values, a selection that
 * moves with its node, and rows added after a nodes-inserted event.
 */
package com.xk72.charles.gui.lib.treetable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rows of a JTreeTable follow the visible rows of its tree, and the selection follows the
 * node when rows appear above it.
 */
class JTreeTableTest {
	private DefaultTreeTableNode root;
	private DefaultTreeTableNode cookies;
	private DefaultTreeTableNode session;
	private TreeTableRow model;
	private JTreeTable table;

	@BeforeAll
	static void headless() {
		// Runs before the tests, so the table works without a display; it is never shown.
		System.setProperty("java.awt.headless", "true");
	}

	private void build() {
		root = new DefaultTreeTableNode("Root");
		cookies = new DefaultTreeTableNode("Cookies");
		// An array value fills the Value and Path columns in order, while a single string fills
		// only Value, so the Path of the lang row is null below.
		cookies.add(new DefaultTreeTableNode("id", new String[] { "42", "/" }));
		cookies.add(new DefaultTreeTableNode("lang", "en"));
		session = new DefaultTreeTableNode("Session", "open");
		root.add(cookies);
		root.add(session);
		model = new TreeTableRow(root);
		model.addColumn("Name");
		model.addColumn("Value");
		model.addColumn("Path");
		table = new JTreeTable(model);
		// With the root hidden, the collapsed tree shows two rows, Cookies and Session.
		table.getTree().setRootVisible(false);
	}

	@Test
	void rowsFollowExpansionAndKeepTheSelectedNode() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			assertEquals(2, table.getRowCount());
			assertSame(TreeTableModel.class, table.getColumnClass(0));
			// Selecting table row 1 selects Session in the tree.
			table.setRowSelectionInterval(1, 1);
			assertSame(session, table.getTree().getSelectionPath().getLastPathComponent());

			table.getTree().expandRow(0);
			// Expanding Cookies puts its two children at rows 1 and 2 and moves Session from row 1
			// to row 3; the selection moves with it.
			assertEquals(4, table.getRowCount());
			assertEquals("42", table.getValueAt(1, 1));
			assertEquals("/", table.getValueAt(1, 2));
			assertEquals("en", table.getValueAt(2, 1));
			assertNull(table.getValueAt(2, 2));
			assertSame(session, table.nodeForRow(3));
			assertArrayEquals(new int[] { 3 }, table.getSelectedRows());

			// Collapsing returns Session to row 1, and the selection follows again.
			table.getTree().collapseRow(0);
			assertEquals(2, table.getRowCount());
			assertArrayEquals(new int[] { 1 }, table.getSelectedRows());
		});
	}

	@Test
	void selectingATreePathSelectsItsRow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			table.getTree().expandRow(0);
			// The lang child, at index 1 of Cookies, sits at row 2 once Cookies is expanded.
			table.getTree().setSelectionPath(new TreePath(new Object[] { root, cookies, cookies.getChildAt(1) }));
			assertArrayEquals(new int[] { 2 }, table.getSelectedRows());
		});
	}

	@Test
	void insertedNodesBecomeRows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			DefaultTreeTableNode failure = new DefaultTreeTableNode("Failure", "timeout");
			root.insertChildAfter(failure, cookies);
			// The event, not the insert alone, tells the table that a node was added under root.
			model.fireNodesInserted(new Object[] { root }, new Object[] { failure });
		});
		// the table follows the tree after the event queue has run
		SwingUtilities.invokeAndWait(() -> {
			// Failure follows the collapsed Cookies at row 1, and Session moves to child index 2
			// and row 2.
			assertEquals(3, table.getRowCount());
			assertEquals("timeout", table.getValueAt(1, 1));
			assertSame(root.getChildAt(2), table.nodeForRow(2));
		});
	}
}
