/*
 * Node of a doubly linked list holding one time interval, from start to end.
 */
package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

final class IntervalNode {

	public Date start;
	public Date end;
	public IntervalNode prev;
	public IntervalNode next;
	
	private IntervalNode() {
		super();
	}
	
	IntervalNode(byte ignored) {
		this();
	}
	
}
