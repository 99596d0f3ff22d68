/*
 * Lists the sort orders offered for model nodes, each pairing a display label with a comparator.
 * Name uses HostNameComparator and start time uses StartTimeComparator directly, while end time,
 * the three size orders and duration wrap their comparators in ReversedComparator.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public enum ModelNodeComparator {
	STRING("Name", HostNameComparator.INSTANCE), START_TIME("Start Time", new StartTimeComparator()),
	END_TIME("End Time", new ReversedComparator(new LatestTimeComparator())),
	REQUEST_SIZE("Request Size", new ReversedComparator(new RequestSizeComparator())),
	RESPONSE_SIZE("Response Size", new ReversedComparator(new ResponseSizeComparator())),
	SIZE("Size", new ReversedComparator(new SizeComparator())),
	DURATION("Duration", new ReversedComparator(new DurationComparator()));

	private final String name;
	private final Comparator<ModelNode> comparator;

	ModelNodeComparator(final String name, final Comparator<ModelNode> comparator) {
		this.name = name;
		this.comparator = comparator;
	}

	public final String getName() {
		return name;
	}

	public final Comparator<ModelNode> getComparator() {
		return comparator;
	}
}
