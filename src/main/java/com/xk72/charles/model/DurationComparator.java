/*
 * Orders model nodes by getDuration, ascending. It returns -1, 0 or 1 directly, which avoids
 * narrowing a long difference to int.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class DurationComparator implements Comparator {

	DurationComparator() {
	}

	private static int compareDurations(ModelNode n1, ModelNode n2) {
		long d1 = n1.getDuration();
		long d2 = n2.getDuration();
		
		if (d1 < d2) {
			return -1;
		} else if (d1 == d2) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Both arguments must be ModelNode instances, or the cast throws ClassCastException.
	 */
	public final int compare(Object o1, Object o2) {
		return compareDurations((ModelNode) o1, (ModelNode) o2);
	}

}
