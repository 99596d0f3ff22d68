package com.evtavia.amf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Parses an AMF body: a whole message when it starts with an AMF version, otherwise a single
 * AMF3 value.
 */
public class AmfParser
{
	public AmfParser()
	{
	}

	/**
	 * Returns an {@link AmfMessage} or a bare value; the data must be used up exactly.
	 */
	public Object parse(byte[] data) throws IOException
	{
		final AMFDeserializer deserializer = new AMFDeserializer();
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		final Object result;
		try
		{
			result = isMessage(data) ? deserializer.readMessage(in) : deserializer.readAmf3(in);
		}
		catch (IOException e)
		{
			throw AMFDeserializer.notAmf(e);
		}
		// All input must be consumed; trailing bytes reject the data.
		if (deserializer.getBytesRead() != data.length)
		{
			throw new NotAMFException("Unexpected data after the AMF content at byte " + deserializer.getBytesRead());
		}
		return result;
	}

	/**
	 * Like {@link #parse(byte[])}, but ignores data after the content and falls back to a single
	 * AMF3 and then AMF0 value.
	 */
	public Object parseLenient(byte[] data) throws IOException
	{
		NotAMFException failure = null;
		// Data not shaped like a message skips straight to a single AMF3 value, then AMF0.
		for (int kind = isMessage(data) ? 0 : 1; kind < 3; kind++)
		{
			// A fresh stream and deserializer per attempt, so no state carries over.
			final ByteArrayInputStream in = new ByteArrayInputStream(data);
			final AMFDeserializer deserializer = new AMFDeserializer();
			try
			{
				switch (kind)
				{
					case 0:
						return deserializer.readMessage(in);
					case 1:
						return deserializer.readAmf3(in);
					default:
						return deserializer.readAmf0(in);
				}
			}
			catch (IOException e)
			{
				// The first failure is reported, since it comes from the most likely form.
				if (failure == null)
				{
					failure = AMFDeserializer.notAmf(e);
				}
			}
		}
		throw failure;
	}

	private static boolean isMessage(byte[] data)
	{
		// Version 0, 1 or 3 as a 16-bit value plus two 16-bit counts, so at least 6 bytes.
		return data.length >= 6 && data[0] == 0 && (data[1] == 0 || data[1] == 1 || data[1] == 3);
	}
}
