/*
 * Keeps a read-only copy of the given list, so later changes to the caller's list do not show;
 * toString joins the values with single spaces, and nulls print as null.
 */
package com.xk72.amf.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AMF0 values read from one block of data, in order.
 */
public final class AmfValue
{
	private final List<Object> values;

	public AmfValue(List<Object> values)
	{
		this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
	}

	public List<Object> getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Object value : values)
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(value);
		}
		return sb.toString();
	}
}
