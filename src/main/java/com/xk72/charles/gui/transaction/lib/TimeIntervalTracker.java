/*
 * Tracks the time covered by a set of intervals. addInterval inserts each interval into a linked
 * list ordered by descending start and merges intervals that overlap. getDuration sums the merged
 * spans and caches the result. getTotalTime returns the plain sum of the elapsed values passed in.
 */
package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

public class TimeIntervalTracker {
	
	IntervalNode head;
	/**
	 * -1 marks the cached sum as stale; addInterval resets it so the next getDuration recomputes.
	 */
	long cachedDuration = -1;
	long totalTime = 0;
	
	public TimeIntervalTracker() {}
	
	// Intervals are kept in a list ordered by descending start time; overlapping intervals are merged.
	public void addInterval(Date start, Date end, long elapsed) {
		totalTime += elapsed;
		cachedDuration = -1;
		if (head == null) {
			head = new IntervalNode((byte) 0);
			head.start = start;
			head.end = end;
		} else {
			IntervalNode i = head;
			IntervalNode prev = null;
			while (i != null && start.before(i.start)) {
				prev = i;
				i = i.next;
			}
			if (i == null) {
				i = new IntervalNode((byte) 0);
				i.start = start;
				i.end = end;
				prev.next = i;
				i.prev = prev;
			} else if (i.end.before(start)) {
				IntervalNode ii = new IntervalNode((byte) 0);
				ii.start = start;
				ii.end = end;
				i.prev = ii;
				ii.next = i;
				if (prev == null) {
					head = ii;
				} else {
					prev.next = ii;
					ii.prev = prev;
				}
			} else if (i.end.before(end)) {
				i.end = end;
			}
			// i == current, prev == previous
			while (i != null) {
				prev = i.prev;
				if (prev != null) {
					if (!i.end.before(prev.start)) {
						prev.start = i.start;
						if (i.end.after(prev.end)) {
							prev.end = i.end;
						}
						prev.next = i.next;
						if (i.next != null) {
							i.next.prev = prev;
						}
					}
				}
				i = prev;
			}
		}
	}
	
	public long getDuration() {
		if (cachedDuration < 0) {
			long total = 0;
			IntervalNode i = head;
			while (i != null) {
				total += i.end.getTime() - i.start.getTime();
				i = i.next;
			}
			cachedDuration = total;
		}
		return cachedDuration;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
		
}
