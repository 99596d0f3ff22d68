/*
 * Tests the chart table models without any GUI, using Transaction objects built with fixed times,
 * response Content-Types and sizes. Each model is given an array of nodes through view, and the
 * test then reads its rows, cells and size totals.
 */
package com.xk72.charles.gui.transaction.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.app.proxy.Fields;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The chart tables built from a selection of transactions: the Flow rows of every transaction in
 * time order, and the Types rows summed per MIME type, largest first.
 */
class ChartTableModelTest {

	/**
	 * Each transaction lasts 400 ms, records a 100-byte request flow at start and a response flow
	 * of bodySize bytes at start + 300.
	 */
	private static Transaction transaction(long start, String contentType, long bodySize) {
		Transaction t = new Transaction();
		t.setStartTime(new Date(start));
		t.setEndTime(new Date(start + 400));
		Fields header = new Fields();
		header.addField("Content-Type", contentType);
		t.setResponseHeader(header);
		t.setResponseSize(bodySize);
		t.getRequestFlow().recordObservation(start, 100);
		t.getResponseFlow().recordObservation(start + 300, (int) bodySize);
		return t;
	}

	@Test
	void flowRowsCoverEveryTransactionInTimeOrder() {
		Transaction first = transaction(1000, "text/html", 50);
		Transaction second = transaction(5000, "image/png", 80);
		ChartFlowTableModel model = new ChartFlowTableModel();
		// Passed in reverse order, so correct row order shows that the model sorts by time.
		model.view(new ModelNode[] { second, first });

		// Five rows: two for each transaction, then the total row.
		assertEquals(5, model.getRowCount());
		assertSame(first, model.getValueAt(0, 1));
		assertSame(first, model.getValueAt(1, 1));
		assertSame(second, model.getValueAt(2, 1));
		assertSame(second, model.getValueAt(3, 1));
		ChartFlowItem response = (ChartFlowItem) model.getValueAt(3, 2);
		// The second transaction starts at 5000, and its response flow was recorded 300 ms later,
		// so 5000 + 300 = 5300.
		assertEquals(5300, response.startTime);
		assertEquals("Total Duration", model.getValueAt(4, 1));
	}

	@Test
	void typesAreSummedPerMimeTypeLargestFirst() {
		ChartTypeTableModel model = new ChartTypeTableModel();
		model.view(new ModelNode[] {
			transaction(1000, "image/png", 1000),
			transaction(2000, "text/html; charset=utf-8", 1200),
			transaction(3000, "image/png", 500) });

		assertEquals(3, model.getRowCount());
		assertEquals("image/png", model.getValueAt(0, 0));
		// The charset parameter is stripped, so only the MIME type names the row.
		assertEquals("text/html", model.getValueAt(1, 0));
		assertEquals(1500, model.maxSize);
		assertEquals(2700, model.totalSize);
		assertEquals("Total Size", model.getValueAt(2, 0));
	}
}
