/*
 * Builds a DiffPanel directly from two header-like texts in headless mode, then digs through its
 * split pane, scroll pane and list to read each row's DiffLine type and values.
 */
package com.xk72.charles.gui.transaction.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListModel;

import org.glRW.glRW.glRW.PtVD;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two texts that differ in one line and one added line line up row for row, and only those two rows
 * are marked.
 */
class DiffPanelTest {

	@BeforeAll
	static void headless() {
		// Set before any test, so the Swing components can be built without a display.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	void marksOnlyTheChangedAndAddedLines() {
		String[] left = "Host: example.com\nAccept: text/html\nX-Id: 1".split("\n");
		String[] right = "Host: example.com\nAccept: application/json\nX-Id: 1\nX-Extra: yes".split("\n");

		DiffPanel panel = new DiffPanel();
		panel.setDiff(left, right, new PtVD<String>(left, right).xUFT());

		// The component path assumed here: a split pane whose left side is a panel holding a
		// scroll pane around a JList.
		JSplitPane split = (JSplitPane) panel.getComponent();
		JScrollPane scroll = (JScrollPane) ((JPanel) split.getLeftComponent()).getComponent(0);
		ListModel<?> model = ((JList<?>) scroll.getViewport().getView()).getModel();

		List<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < model.getSize(); i++) {
			types.add(((DiffLine) model.getElementAt(i)).getType());
		}
		// The changed Accept row has type 3, the added X-Extra row type 1, and the two matching
		// rows type 0.
		assertEquals(List.of(0, 3, 0, 1), types);
		DiffLine added = (DiffLine) model.getElementAt(3);
		// The added row has no left value and holds the new line on the right.
		assertNull(added.getLeftValue());
		assertEquals("X-Extra: yes", added.getRightValue());
	}
}
