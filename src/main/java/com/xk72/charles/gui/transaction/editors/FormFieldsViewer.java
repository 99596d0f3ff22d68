/*
 * Authentication viewer whose tree table is built from a PropertyTreeModel and whose commit writes
 * edited values back into the transaction's header fields. setActive first stops any open cell
 * edit, then, when a transaction is set, formats each entry of authorizations and then challenges.
 * Each formatted value replaces the header named by its key. Both maps write into the same fields,
 * fetched by transaction and transactionIndex.
 */
package com.xk72.charles.gui.transaction.editors;

import com.app.proxy.Fields;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;

import java.awt.Container;

public final class FormFieldsViewer extends AuthenticationViewer {

	/**
	 * Rows come from a PropertyTreeModel built over this viewer and the given node.
	 */
	@Override
	protected final TreeTableRow createTreeTable(DefaultTreeTableNode node) { return new PropertyTreeModel(this, node); }

	@Override
	public final boolean setActive(boolean verify) {
		if (!super.setActive(verify))
			return false;
		// Open cell edits are committed on every successful commit, before the transaction
		// check.
		ContainerUtils.stopAllCellEditing((Container) table);
		if (transaction != null) {
			applyRequestValues();
			applyResponseValues();
			return true;
		}
		return true;
	}
	
	/**
	 * Each key's field is removed before being added with the formatted challenge, so the new
	 * value does not sit beside the old one.
	 */
	private void applyResponseValues() {
		final Fields fields = FieldsProvider.getHeaders(transaction, transactionIndex);
		for (final String key : challenges.keySet()) {
			final String value = AuthorizationUtils.formatChallenge(challenges.get(key));
			fields.removeField(key);
			fields.addField(key, value);
		}
	}

	/**
	 * Same remove-then-add per key as applyResponseValues, using formatAuthorization on the
	 * authorizations map.
	 */
	private void applyRequestValues() {
		final Fields fields = FieldsProvider.getHeaders(transaction, transactionIndex);
		for (final String key : authorizations.keySet()) {
			final String value = AuthorizationUtils.formatAuthorization(authorizations.get(key));
			fields.removeField(key);
			fields.addField(key, value);
		}
	}
	
}
