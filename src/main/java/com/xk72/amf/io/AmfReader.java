package com.xk72.amf.io;

import com.evtavia.amf.AMFDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a block of consecutive AMF0 values, such as the name and data of an FLV script tag.
 */
public final class AmfReader
{
	public AmfReader()
	{
	}

	public AmfValue read(byte[] data) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		AMFDeserializer deserializer = new AMFDeserializer();
		List<Object> values = new ArrayList<Object>();
		// Script data may end with the 00 00 09 end marker, which is no value.
		while (deserializer.getBytesRead() < data.length && !isEndMarker(data, (int) deserializer.getBytesRead()))
		{
			values.add(deserializer.readAmf0(in));
		}
		return new AmfValue(values);
	}

	private static boolean isEndMarker(byte[] data, int offset)
	{
		// Only a marker in exactly the last three bytes counts. The same bytes earlier in the data
		// are read as values.
		return data.length - offset == 3 && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 9;
	}
}
