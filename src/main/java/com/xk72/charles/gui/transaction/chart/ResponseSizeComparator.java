/*
 * Orders Transaction objects ascending by total response size, returning -1, 0 or 1.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

final class ResponseSizeComparator implements Comparator {
	ResponseSizeComparator() {
	}

	/**
	 * Gives the same result as compare, for callers that already hold Transactions.
	 */
	private static int compareResponseSizes(Transaction elem1, Transaction elem2) {
		long size1 = elem1.getTotalResponseSize();
		long size2 = elem2.getTotalResponseSize();

		if (size1 < size2) {
			return -1;
		} else if (size1 > size2) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Both arguments must be Transactions, or the casts throw ClassCastException. Sizes are
	 * compared rather than subtracted, so longs far apart, such as 0 and 5000000000, still give -1
	 * instead of an overflowed int.
	 */
	@Override
	public final int compare(Object obj1, Object obj2) {
		Transaction elem1 = (Transaction) obj1;
		Transaction elem2 = (Transaction) obj2;
		Transaction elem1Copy = elem1;
		long size1 = elem1.getTotalResponseSize();
		long size2 = elem2.getTotalResponseSize();

		if (size1 < size2) {
			return -1;
		} else if (size1 > size2) {
			return 1;
		} else {
			return 0;
		}
	}

	// Package-level access to the private constructor.
	ResponseSizeComparator(byte marker) {
		// Delegates to the no-argument constructor; the byte argument is ignored.
		this();
	}
}
