package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;

/**
 * Hex dump of the body that can be edited. Only the hex column is read back; the offset and the
 * character column are ignored.
 */
public final class HexBodyEditor extends AbstractScrollPaneTransactionViewer {
	private static final int HEX_START = 10;
	/**
	 * Hex starts at column 10; 16 bytes of two digits and a space each end it at 10 + 48 = 58.
	 */
	private static final int HEX_END = HEX_START + 16 * 3;

	private final HexAsciiTextPane textPane;
	private Transaction transaction;
	private int rowIndex;
	private String shownText;

	public HexBodyEditor() {
		textPane = new HexAsciiTextPane();
		textPane.setEditable(true);
		textPane.setLineWrap(false);
		UIUtils.styleTextComponent(textPane);
	}

	@Override
	public final String getTitle() {
		return "Hex";
	}

	@Override
	public final boolean acceptsTransaction(Transaction transaction, int row) { return true; }

	@Override
	protected final ViewResult buildView(final Transaction transaction, final int row) {
		this.transaction = transaction;
		this.rowIndex = row;
		byte[] bytes = getBody(transaction, row);
		// A missing body is shown as an empty dump.
		textPane.setBytes(bytes != null ? bytes : new byte[0]);
		shownText = textPane.getText();
		return new ViewResult(textPane);
	}

	@Override
	public final boolean setActive(final boolean verify) {
		if (!super.setActive(verify))
			return false;
		// An unchanged dump is not written back, so the body keeps its exact bytes.
		if (transaction != null && !textPane.getText().equals(shownText)) {
			byte[] bytes;
			try {
				bytes = parseHexDump(textPane.getText());
			} catch (NumberFormatException e) {
				CharlesContext.getInstance().error("The hex body is not valid: " + e.getMessage());
				return false;
			}
			// A dump with no bytes clears the body to null rather than storing an empty array.
			setBody(transaction, rowIndex, bytes.length > 0 ? bytes : null);
			shownText = textPane.getText();
		}
		return true;
	}

	/**
	 * Reads the bytes of a dump in the layout HexAsciiTextPane writes: offset, hex bytes, characters.
	 */
	static byte[] parseHexDump(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : text.split("\n")) {
			if (line.length() <= HEX_START) {
				continue;
			}
			// Text past column 58 is never read, so edits in the character column are ignored.
			String hex = line.substring(HEX_START, Math.min(line.length(), HEX_END)).trim();
			if (hex.length() == 0) {
				continue;
			}
			for (String token : hex.split("\\s+")) {
				// Each token must be exactly two characters, so "4" or "414" is rejected; parseInt
				// then rejects non-hex digits.
				if (token.length() != 2) {
					throw new NumberFormatException("\"" + token + "\" is not a hex byte");
				}
				out.write(Integer.parseInt(token, 16));
			}
		}
		return out.toByteArray();
	}
}
