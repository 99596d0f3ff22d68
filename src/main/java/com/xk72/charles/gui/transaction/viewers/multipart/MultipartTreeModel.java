/*
 * Adapts a parsed multipart body to a two-column tree table, with the body as the hidden root and
 * its parts as children. Attachment parts get two extra child rows, one for size and one for
 * content type. Column 0 returns the node itself so the tree column can draw it, and column 1
 * shows a plain value, an attachment's client file name, or a child row's value. getChild creates
 * new child nodes on every call, so getChildCount and getChild must agree on which attachments
 * have children.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.BeanProperty;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

public class MultipartTreeModel extends AbstractTreeTableModel {

	public MultipartTreeModel(MultipartBody body) {
		super(body);
	}

	@Override
	public final int getColumnCount() {
		return 2;
	}

	@Override
	public final Class<?> getColumnClass(int i) {
		// Column 0 reports TreeTableModel.class, which makes it the tree column; every other index
		// is String.
		switch (i) {
			case 0: return TreeTableModel.class;
			default: return String.class;
		}
	}

	@Override
	public final String getColumnName(int i) {
		if (i == 0) {
			return "Name";
		}
		return "Value";
	}

	@Override
	public final Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		}
		if (node instanceof MultipartNameValue) {
			MultipartNameValue mnv = (MultipartNameValue) node;
			// For an attachment the value column shows the client file name rather than the
			// attachment object.
			if (mnv.isAttachment()) {
				MultipartAttachment attachment = (MultipartAttachment) mnv.getValue();
				return attachment.getClientFileName();
			} else {
				return mnv.getValue();
			}
		}
		if (node instanceof NamedTreeNode) {
			NamedTreeNode ntn = (NamedTreeNode) node;
			return ntn.getValue();
		}
		return null;
	}

	@Override
	public Object getChild(Object node, int idx) {
		if (node instanceof MultipartBody) {
			MultipartBody mpb = (MultipartBody) node;
			return mpb.getParts().get(idx);
		}
		if (node instanceof MultipartNameValue) {
			MultipartNameValue mnv = (MultipartNameValue) node;
			if (mnv.isAttachment()) {
				MultipartAttachment attachment = (MultipartAttachment) mnv.getValue();
				switch (idx) {
					case 0:
						// A new size node is created on every call, with its text formatted from
						// the attachment length by NumberFormatter.
						NamedTreeNode ntn = new NamedTreeNode("Size", new NumberFormatter().formatSize(attachment.getLength()));
						return ntn;
					case 1:
						// The content type row is a BeanProperty labelled Content-Type over the
						// part's contentType property.
						return new BeanProperty("Content-Type", mnv, "contentType");
				}
			}
		}

		// Non-attachment parts, other node types and indexes other than 0 and 1 have no child here
		// and give null.
		return null;
	}

	@Override
	public int getChildCount(Object node) {
		if (node instanceof MultipartBody) {
			MultipartBody mpb = (MultipartBody) node;
			return mpb.getPartCount();
		}
		if (node instanceof MultipartNameValue) {
			MultipartNameValue mnx = (MultipartNameValue) node;
			if (mnx.isAttachment()) {
				MultipartAttachment ma = (MultipartAttachment) mnx.getValue();
				String clientFileName = ma.getClientFileName();
				// An attachment gets both child rows when it has a non-empty client file name or a
				// positive length. For example, an empty name with length 0 gives 0, while the
				// name a.txt with length 0 gives 2.
				return (clientFileName != null && clientFileName.length() > 0) || ma.getLength() > 0 ? 2 : 0;
			}
		}
		return 0;
	}

	/**
	 * Checks the first level only: returns true at the first part that has children, and false for
	 * a body with no parts.
	 */
	public final boolean hasGrandchildren() {
		Object root = getRoot();
		int n = getChildCount(root);
		for (int i = 0; i < n; i++) {
			Object child = getChild(root, i);
			if (getChildCount(child) > 0) {
				return true;
			}
		}
		return false;
	}
}
