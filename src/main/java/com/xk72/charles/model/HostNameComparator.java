/*
 * Shared comparator that orders model nodes by name, ignoring case. Host nodes use their host
 * name; other nodes use toString.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public final class HostNameComparator implements Comparator {

	public static final HostNameComparator INSTANCE = new HostNameComparator();

	private HostNameComparator() {
	}

	private static int compareHostNames(ModelNode n1, ModelNode n2) {
		String s1 = n1 != null ? n1.toString() : null;
		String s2 = n2 != null ? n2.toString() : null;

		// A Host with a null host name compares as null, not as its "<unknown>" text.
		if (n1 instanceof Host)
			s1 = ((Host) n1).getHostName();
		
		if (n2 instanceof Host)
			s2 = ((Host) n2).getHostName();

		// Nulls sort first. Otherwise, for example, "Example.com" comes after "api.test" because e
		// follows a.
		if (s1 == null && s2 == null) {
			return 0;
		} else if (s1 == null) {
			return -1;
		} else if (s2 == null) {
			return 1;
		} else {
			return s1.compareToIgnoreCase(s2);
		}
	}

	public final int compare(Object o1, Object o2) {
		return compareHostNames((ModelNode) o1, (ModelNode) o2);
	}

}
