/*
 * Saves transactions as a serialized Session: writeToStream clones each transaction into a new
 * Session and hands it to exportToStream, which writes that single object with Java serialization.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SessionFileExporter extends ExporterBase
{
	private static String description = "Charles Session File";
	private static String extension = "chls";

	@Override
	public final void exportToStream(final Session session, final OutputStream stream)
	{
		// Try-with-resources closes the ObjectOutputStream, and with it the caller's stream, even
		// when writing fails.
		try (final ObjectOutputStream oos = new ObjectOutputStream(stream))
		{
			oos.writeObject(session);
		}
		catch (final IOException e)
		{
			// The throw lets the compiler treat this as an exit; sneakyThrow itself always throws
			// the IOException unchanged.
			throw sneakyThrow(e);
		}
	}

	@Override
	public final void writeToStream(final TransactionCollection transactionCollection, final OutputStream outputStream)
	{
		final Session session = new Session();
		for (final Transaction transaction : transactionCollection.getTransactions())
			session.addTransaction((Transaction)transaction.clone());
		exportToStream(session, outputStream);
	}

	@Override
	public final String getFormatName()
	{
		return "chls";
	}

	@Override
	public final String getDescription()
	{
		return "Charles Session File";
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}
}
