package com.xk72.charles.export;

import com.xk72.charles.model.TransactionCollection;

import java.io.File;
import java.io.OutputStream;

public interface SessionWriter extends SessionExporter
{
	void writeToStream(TransactionCollection transactionCollection, OutputStream outputStream);

	void writeToFile(TransactionCollection transactionCollection, File file);
}
