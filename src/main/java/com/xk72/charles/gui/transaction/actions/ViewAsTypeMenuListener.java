/*
 * Refreshes the check marks on a view-as menu each time it opens, ticking only the item whose
 * content type matches the transaction's saved config for the request or response side.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class ViewAsTypeMenuListener implements MenuListener
{
	private JCheckBoxMenuItem[] items;
	private TransactionHolder source;
	private int type;
	private ViewAsTypeMenu menu;

	ViewAsTypeMenuListener(ViewAsTypeMenu menu, JCheckBoxMenuItem[] items, TransactionHolder source, int type)
	{
		this.items = items;
		this.source = source;
		this.type = type;
	}

	public final void menuCanceled(MenuEvent ev)
	{
	}

	public final void menuDeselected(MenuEvent ev)
	{
	}

	/**
	 * With no transaction or no saved config, every item is cleared, because isTypeSelected
	 * returns false.
	 */
	public final void menuSelected(MenuEvent ev)
	{
		for (TransactionViewer.ViewerContentType c : TransactionViewer.ViewerContentType.values())
		{
			boolean selected = ViewAsTypeMenu.isTypeSelected(source, type, c);
			items[c.ordinal()].setSelected(selected);
		}
	}
}
