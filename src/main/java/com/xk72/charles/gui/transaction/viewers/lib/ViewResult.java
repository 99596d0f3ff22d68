/*
 * Bundles the up to three components a viewer produces. beforeShow and afterShow are empty hooks
 * that subclasses override to act around display.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.awt.Component;

/**
 * Holds the main, row-header and column-header components of one viewer result; any of them may be
 * null.
 */
public class ViewResult {
	private Component mainView;

	private Component rowHeader;

	private Component columnHeader;

	public ViewResult(Component mainView, Component rowHeader, Component columnHeader) {
		super();
		this.mainView = mainView;
		this.rowHeader = rowHeader;
		this.columnHeader = columnHeader;
	}

	public ViewResult(Component mainView, Component rowHeader) {
		this(mainView, rowHeader, null);
	}

	/**
	 * The shorter constructors chain down to the full one, and any header not passed stays null.
	 */
	public ViewResult(Component mainView) {
		this(mainView, null);
	}

	/**
	 * The no-argument form leaves all three components null.
	 */
	public ViewResult() {
	}

	public final Component getMainView() {
		return this.mainView;
	}

	public final Component getRowHeader() {
		return this.rowHeader;
	}

	public final Component getColumnHeader() {
		return this.columnHeader;
	}

	public void beforeShow() {

	}

	public void afterShow() {

	}
}
