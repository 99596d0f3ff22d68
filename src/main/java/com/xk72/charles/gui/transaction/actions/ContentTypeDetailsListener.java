/*
 * When fired, copies the message type, JSON flag and delimited mode from the options panel into a
 * viewer content-type config and hands that config to the action, which saves it against the
 * transaction captured at construction.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ContentTypeDetailsListener implements ActionListener
{
	private TransactionViewerContentTypeManager.ViewerContentTypeConfig config;
	private ContentTypeOptions settings;
	private Transaction transaction;
	private ViewAsTypeAction action;

	ContentTypeDetailsListener(ViewAsTypeAction action, TransactionViewerContentTypeManager.ViewerContentTypeConfig config, ContentTypeOptions settings, Transaction transaction)
	{
		this.action = action;
		this.config = config;
		this.settings = settings;
		this.transaction = transaction;
	}

	public final void actionPerformed(ActionEvent ev)
	{
		// The three setters run before saving, so the saved config reflects the panel's state at
		// the moment of the event.
		config.setProtobufMessageType(settings.getMessageType());
		config.setJson(settings.isJsonSelected());
		config.setProtobufDelimited(settings.getDelimitedMode());
		action.saveContentTypeConfig(transaction, config);
	}
}
