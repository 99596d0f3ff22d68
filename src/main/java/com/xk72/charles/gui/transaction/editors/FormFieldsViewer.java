package com.xk72.charles.gui.transaction.editors;

import com.app.proxy.Fields;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.ValueFormatter;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;

import java.awt.Container;

public final class FormFieldsViewer extends AuthenticationViewer {

	@Override
	protected final TreeTableRow createTableRow(DefaultTreeTableNode node) { return new CertificateSource(this, node); }

	@Override
	public final boolean commitEdits(boolean verify) {
		if (!super.commitEdits(verify))
			return false;
		// The container listener is added on every successful commit, before the transaction
		// check.
		ContainerUtils.addAquaContainerListener((Container) contentPanel);
		if (transaction != null) {
			applyRequestValues();
			applyResponseValues();
			return true;
		}
		return true;
	}
	
	/**
	 * Each edited key replaces the field: the old entry is removed before the formatted value is
	 * added, so a key is left with a single value.
	 */
	private void applyResponseValues() {
		final Fields fields = FieldsProvider.getFields(transaction, rowIndex);
		for (final String key : responseValues.keySet()) {
			final String value = ValueFormatter.format(responseValues.get(key));
			fields.removeField(key);
			fields.addField(key, value);
		}
	}

	private void applyRequestValues() {
		final Fields fields = FieldsProvider.getFields(transaction, rowIndex);
		for (final String key : requestValues.keySet()) {
			final String value = ValueFormatter.format(requestValues.get(key));
			fields.removeField(key);
			fields.addField(key, value);
		}
	}
	
}
