/*
 * Shows a multipart body as a two-column tree table of its parts. acceptsTransaction admits a side
 * only when its headers mark it as multipart and it has a body. buildView then parses the decoded
 * body stream with the content type from the headers, wraps the result in MultipartTreeModel, and
 * returns the table. If parsing fails with an I/O error, it returns a text label instead. The root
 * is hidden so the parts show as top-level rows, and expand handles appear only when some part has
 * children.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;

public class MultipartBodyViewer extends AbstractScrollPaneTransactionViewer {
	protected JTreeTable treeTable;

	public MultipartBodyViewer() {
	}

	@Override
	public final String getTitle() {
		return "Multipart";
	}

	@Override
	public ViewResult buildView(Transaction transaction, int tab) {
		Fields headers = FieldsProvider.getHeaders(transaction, tab);
		InputStream stream = getBodyStream(transaction, tab);
		String contentType = BodyDecoder.getContentType(headers);
		MultipartTreeModel treeTableModel;
		try {
			// Parsing reads the whole stream here; an IOException from the parser or the model
			// leads to the label result below.
			MultipartBody multipartBody = new MultipartBody(stream, contentType);
			treeTableModel = new MultipartTreeModel(multipartBody);
		} catch (IOException e) {
			return createLabelResult("Failed to decode Multipart body");
		}
		// Each time the table lays out, it first calls growColumnWidth on the name column and then
		// fits the value column to the remaining width, before the normal layout runs.
		treeTable = new JTreeTable(treeTableModel) {
			@Override
			public void doLayout() {
				ContainerUtils.growColumnWidth(this, 0, 5);
				ContainerUtils.fitColumnToRemaining(this, 1);
				super.doLayout();
			}
		};
		treeTable.getTree().setRootVisible(false);
		// In this model only attachments with a file name or a nonzero length have children, so
		// handles show only when at least one such part exists.
		treeTable.getTree().setShowsRootHandles(treeTableModel.hasGrandchildren());
		treeTable.addMouseListener(new TableClickListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
		configureTable(treeTable);

		return new ViewResult(treeTable);
	}

	@Override
	public boolean acceptsTransaction(Transaction transaction, int tab) {
		Fields headers = FieldsProvider.getHeaders(transaction, tab);
		if (headers != null) {
			if (MultipartBody.isMultipart(headers)) {
				if (hasBody(transaction, tab)) {
					return true;
				}
			}
		}
		return false;
	}
}
