package com.xk72.charles.model;

import java.util.Comparator;

/**
 * Orders model nodes by total request size, ascending. It returns -1, 0 or 1 directly rather than
 * narrowing a long difference to int.
 */
final class RequestSizeComparator implements Comparator {

	RequestSizeComparator() {
	}

	private static int compareRequestSizes(ModelNode n1, ModelNode n2) {
		long s1 = n1.getTotalRequestSize();
		long s2 = n2.getTotalRequestSize();
		
		if (s1 < s2) {
			return -1;
		} else if (s1 == s2) {
			return 0;
		} else {
			return 1;
		}
	}

	public final int compare(Object o1, Object o2) {
		return compareRequestSizes((ModelNode) o1, (ModelNode) o2);
	}

}
