/*
 * Builds a checkbox menu with one item per viewer content type, for either the request or the
 * response of the holder's transaction. Protobuf gets its own action class, while every other type
 * gets the simple one. The items are stored by enum ordinal, so the menu listener can use
 * isTypeSelected to tick the item matching the saved config each time the menu opens.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class ViewAsTypeMenu extends JMenu
{
	public static JMenuItem createRequestViewMenu(TransactionHolder holder)
	{
		return new ViewAsTypeMenu(holder, 1, "View Request As");
	}

	public static JMenuItem createResponseViewMenu(TransactionHolder holder)
	{
		// Type 2 has bit 1 clear, so isTypeSelected reads the response property for it, while type
		// 1 reads the request property.
		return new ViewAsTypeMenu(holder, 2, "View Response As");
	}

	private ViewAsTypeMenu(TransactionHolder holder, int type, String name)
	{
		super(name);

		JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[TransactionViewer.ViewerContentType.values().length];
		for (TransactionViewer.ViewerContentType c : TransactionViewer.ViewerContentType.values())
		{
			JCheckBoxMenuItem item = new JCheckBoxMenuItem();
			Action action = c == TransactionViewer.ViewerContentType.PROTOBUF
					? new ViewAsTypeAction(holder, type, c)
					: new SimpleViewAsTypeAction(holder, type, c);
			item.setAction(action);
			// Indexing by ordinal keeps the array aligned with values(), so the listener can look
			// up items by content type.
			items[c.ordinal()] = item;
			add(item);
		}

		addMenuListener(new ViewAsTypeMenuListener(this, items, holder, type));
	}

	static boolean isTypeSelected(TransactionHolder holder, int type, TransactionViewer.ViewerContentType contentType)
	{
		Transaction t = holder.getTransaction();
		if (t == null)
		{
			return false;
		}
		// Bit 1 selects the request config, otherwise the response config is used
		ViewerContentTypeConfig config = (type & 1) != 0
				? (ViewerContentTypeConfig) t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY")
				: (ViewerContentTypeConfig) t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
		// With no saved config for that side, no content type counts as selected.
		return config != null && config.getType() == contentType;
	}
}
