/*
 * Static helper that orders transaction metrics by start time.
 */
package com.xk72.charles.model;

import java.util.Date;

public final class TransactionStartTimes {

	public static int compareStartTimes(TransactionMetrics m1, TransactionMetrics m2) {
		Date d1 = m1.getStartTime();
		Date d2 = m2.getStartTime();

		// The reference check returns 0 when both dates are null or are the same object. Otherwise
		// a null start time sorts before any date.
		if (d1 == d2) {
			return 0;
		} else if (d1 == null) {
			return -1;
		} else if (d2 == null) {
			return 1;
		} else {
			return d1.compareTo(d2);
		}
	}

	private static boolean isBefore(TransactionMetrics m1, TransactionMetrics m2) {
		if (compareStartTimes(m1, m2) < 0)
			return true;
		else
			return false;
	}

	private static boolean isAfter(TransactionMetrics m1, TransactionMetrics m2) {
		if (compareStartTimes(m1, m2) >  0)
			return true;
		else
			return false;
	}
	
}
