/*
 * Both export entry points end in one writeToStream that a subclass supplies. A session is first
 * wrapped in a TransactionCollection, and a file target is first opened as a stream.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ExporterBase extends FileSessionExporter implements Exporter {

	@Override
	public void exportToStream(final Session session, final OutputStream outputStream) throws IOException {
		final TransactionCollection transactions = new TransactionCollection();
		transactions.addNode(session);
		writeToStream(transactions, outputStream);
	}

	@Override
	public final void writeToFile(final TransactionCollection transactions, final File targetFile) throws IOException{
		// Try-with-resources closes the file even when writeToStream throws, so a failed export
		// never leaves the handle open.
		try (FileOutputStream fos = new FileOutputStream(targetFile)) {
			writeToStream(transactions, fos);
		}
	}

}
