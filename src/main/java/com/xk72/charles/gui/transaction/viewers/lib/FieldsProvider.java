/*
 * Supplies the helpers that transaction viewers use to read and replace one side of a transaction,
 * where a set low bit in the tab number picks the request side and a clear one the response side.
 * Readers return the header fields, the decoded body as bytes, text or a stream, and a content
 * type resolved from the headers. On an I/O error the byte and stream readers return empty results
 * rather than throwing. Writers encode edited text with a charset detected from the current body,
 * store the bytes for the chosen side with its decoded flag set, and rewrite Content-Length to
 * match.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.JTable;

public abstract class FieldsProvider implements TransactionViewer {
	/**
	 * One shared zero-length array, handed to the body setters by setBody when a POST or PUT body
	 * is cleared.
	 */
	private static final byte[] emptyBody = new byte[0];

	public FieldsProvider() {
	}

	@Override
	public final TransactionViewerPopupMenu getPopupMenu(Transaction transaction) {
		return createPopupMenu(transaction);
	}

	protected TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
		return new TransactionViewerPopupMenu(transaction);
	}

	@Override
	public boolean setActive(boolean active) {
		return true;
	}

	@Override
	public int getTabOrder() {
		return 100;
	}

	@Override
	public Integer getHitIndex(ModelNodeHit hit) {
		return null;
	}

	@Override
	public void selectHit(ModelNodeHit hit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCapabilities() {
		return 8;
	}

	@Override
	public ViewerContentType getContentType() {
		return null;
	}

	/**
	 * Bit 1 of the tab selects the request side, otherwise the response side.
	 */
	protected static Fields getHeaders(Transaction transaction, int tab) {
		// Example: tab 3 has the low bit set and reads the request header, while tab 2 reads the
		// response header.
		return (tab & 1) != 0 ?
				transaction.getRequestHeader() : transaction.getResponseHeader();
	}

	protected static String getHeaderText(Transaction transaction, int tab) {
		Fields header = getHeaders(transaction, tab);
		if (header != null) {
			// The same side flag and the transaction path are passed on so the content type is
			// resolved for the right side; when that side has no header, null is returned.
			return BodyDecoder.resolveContentType(header, (tab & 1) != 0, transaction.getPath());
		}
		return null;
	}

	protected static byte[] getBody(final Transaction transaction, int tab) {
		try {
			return (tab & 1) != 0 ?
					transaction.getDecodedRequestBody() :
					transaction.getDecodedResponseBody();
		} catch (IOException e) {
			// A decode failure yields an empty array rather than null, so callers such as
			// getBodyText go on to decode an empty body.
			return new byte[0];
		}
	}

	private static int previewLimit = 100;

	protected String getBodyText(final Transaction transaction, final int tab) {
		Fields header = getHeaders(transaction, tab);
		byte[] body;
		// Text is decoded only when the getter returned an array; a null body gives null text.
		if ((body = getBody(transaction, tab)) != null) {
			return BodyDecoder.decodeText(header, body);
		}
		return null;
	}

	protected final InputStream getBodyStream(final Transaction transaction, final int tab) {
		InputStream stream;
		try {
			stream = (tab & 1) != 0 ?
					transaction.getDecodedRequestBodyStream() :
					transaction.getDecodedResponseBodyStream();
		} catch (IOException e) {
			// On failure the caller still gets an empty stream instead of null, so parsers such as
			// the multipart viewer can read it without a null check.
			stream = new EmptyInputStream(this);
		}
		return stream;
	}

	protected boolean hasBody(Transaction transaction, int tab) {
		return (tab & 1) != 0 ? transaction.hasRequestBody() : transaction.hasResponseBody();
	}

	private static void logError(String msg) {
		CharlesContext.getInstance().error(msg);
	}

	protected final void setBodyText(Transaction transaction, int tab, String text) {
		byte[] newBody;
		// Null or empty text clears the body, and setBody then chooses between no body and an
		// empty one.
		if (text != null && text.length() > 0) {
			Fields header = getHeaders(transaction, tab);
			byte[] body = getBody(transaction, tab);
			// The charset is detected only when both the header and the current body exist;
			// otherwise null is passed to the encoder.
			String charset = header != null && body != null ? BodyDecoder.detectCharset(header, body) : null;
			newBody = BodyDecoder.encodeWithCharset(charset, text);
		} else {
			newBody = null;
		}
		setBody(transaction, tab, newBody);
	}

	protected static void setBody(Transaction transaction, int tab, byte[] newBody) {
		if (newBody == null) {
			// POST and PUT keep an empty body rather than none
			String method = transaction.getMethod();
			boolean hasBody = "POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method);
			if (hasBody) {
				newBody = emptyBody;
			}
		}
		if ((tab & 1) != 0) {
			transaction.setRequestBody(newBody);
			// The bytes and the decoded flag are always set on the same side, the one picked by
			// the tab bit.
			transaction.setRequestBodyDecoded(true);
		} else {
			transaction.setResponseBody(newBody);
			transaction.setResponseBodyDecoded(true);
		}

		// fix Content-Length
		Fields headers;
		if ((headers = getHeaders(transaction, tab)) != null) {
			if (newBody != null) {
				// Removing before adding leaves exactly one Content-Length field; a 12-byte body
				// gives the value 12, and a null body drops the field.
				headers.removeField("Content-Length");
				headers.addField("Content-Length", new StringBuilder().append(newBody.length).toString());
			} else {
				headers.removeField("Content-Length");
			}
		}
	}

	protected void configureTable(JTable t) {
		// Tables built by subclasses get the custom-font table style.
		ContainerUtils.applyTableStyleOptions(t, EnumSet.of(TableOptions.CustomFont));
	}
}
