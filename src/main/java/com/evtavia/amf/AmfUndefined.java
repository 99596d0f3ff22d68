/*
 * Stateless marker for the AMF undefined value; any two instances are equal to each other.
 */
package com.evtavia.amf;

/**
 * The AMF undefined value.
 */
public final class AmfUndefined implements AmfPrimitive
{
	public AmfUndefined()
	{
	}

	@Override
	public String getType()
	{
		return "Undefined";
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof AmfUndefined;
	}

	@Override
	public int hashCode()
	{
		// Constant, because all instances are equal.
		return 0;
	}

	@Override
	public String toString()
	{
		return "undefined";
	}
}
