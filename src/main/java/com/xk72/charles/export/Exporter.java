/*
 * Contract for writing a collection of transactions out, either onto a stream the caller supplies
 * or into a file.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.TransactionCollection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface Exporter extends SessionExporter
{
	void writeToStream(TransactionCollection transactionCollection, OutputStream outputStream) throws IOException;

	void writeToFile(TransactionCollection transactionCollection, File file) throws IOException;
}
