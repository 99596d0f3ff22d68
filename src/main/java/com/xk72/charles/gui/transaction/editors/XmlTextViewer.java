/*
 * Editable XML editor pane with a folding margin that shows the transaction body, with a null body
 * shown as empty. Each buildView records the transaction and index, loads the text with wrapping
 * off and the caret at the start, and includes the margin only when line numbers are on. setActive
 * writes the pane's text back as the body of that transaction and index.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.xml.AbstractXmlViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JEditorPane;

import org.bounce.text.xml.XMLFoldingMargin;

public final class XmlTextViewer extends AbstractXmlViewer {

	private final JEditorPane textPane = new AntiAliasingJEditorPane();
	private final XMLFoldingMargin foldingMargin;
	
	private Transaction transaction;
	private int rowIndex;
	
	public XmlTextViewer() {
		super();
		textPane.setEditable(true);
		try {
			// The margin constructor declares IOException; it is rethrown unchecked so the
			// viewer's constructor needs no throws clause.
			foldingMargin = new XMLFoldingMargin(textPane);
		} catch (IOException wontHappen) {
			throw new RuntimeException(wontHappen);
		}
		UIUtils.setupXmlEditor(textPane, false);
	}

	@Override
	public final String getTitle() { return "XML Text"; }

	@Override
	protected final String getBodyText(final Transaction transaction, final int index) {
		String text = super.getBodyText(transaction, index);
		text = text == null ? "" : text;
		return text;
	}

	@Override
	protected final ViewResult buildView(final Transaction transaction, final int index) {
		this.transaction = transaction;
		this.rowIndex = index;		
		String text = getBodyText(transaction, index);
		UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		// Wrapping is always off here; the configuration decides only whether the margin is shown.
		UIUtils.setLineWrapping(textPane, false);
		textPane.setText(text);
		// Both selection ends set to 0 leave the caret at the start with nothing selected.
		textPane.setSelectionStart(0);
		textPane.setSelectionEnd(0);
		// Marks the layout stale so it is recomputed for the new text.
		textPane.invalidate();
		return new ViewResult(textPane, configuration.isShowLineNumbers() ? foldingMargin : null);
	}

	@Override
	public final void addMouseListener(final MouseListener listener) {
		textPane.addMouseListener(listener);
	}

	@Override
	public final boolean setActive(final boolean verify) {
		if (!super.setActive(verify))
			return false;
		// The text is written back on every successful commit, edited or not.
		if (transaction != null) {
			String text = textPane.getText();
			setBodyText(transaction, rowIndex, text);
		}
		return true;
	}

}
