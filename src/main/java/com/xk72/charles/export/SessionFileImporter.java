package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public final class SessionFileImporter implements SessionImporter
{
	/**
	 * The types a saved session holds: the program's own and the JDK's values, collections and
	 * exceptions. Any other class in the file is refused before it is created.
	 */
	private static final ObjectInputFilter SESSION_TYPES = ObjectInputFilter.Config.createFilter(
		"com.xk72.**;com.app.**;java.lang.*;java.util.*;java.util.concurrent.*;java.io.*;java.net.*;java.nio.**;java.security.**;javax.net.ssl.*;!*");

	@Override
	public final Session importSession(final File file, final Session session)
	{
		if (session != null)
			throw new IllegalArgumentException("SerializedSessionImporter doesn't support import into an existing session");

		try (final ObjectInputStream ois = new LenientObjectInputStream(new FileInputStream(file)))
		{
			ois.setObjectInputFilter(SESSION_TYPES);
			return (Session)ois.readObject();
		}
		catch (final ClassNotFoundException e)
		{
			throw sneakyThrow(new IOException("Failed to load session file: " + e));
		}
		catch (final IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}
}
