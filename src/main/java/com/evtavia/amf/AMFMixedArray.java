package com.evtavia.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An AMF array with named entries (AMF0 ECMA array, AMF3 array with an associative part), kept
 * in the order they were read.
 */
public class AMFMixedArray extends LinkedHashMap<String, Object> implements AmfArray
{
	public AMFMixedArray()
	{
	}

	/**
	 * Returns a copy, so changing it leaves the array untouched.
	 */
	public final List<String> getKeysInOrder()
	{
		return new ArrayList<String>(keySet());
	}

	@Override
	public String getType()
	{
		return "Array";
	}

	/**
	 * Identity equality keeps arrays with equal contents apart in reference tables.
	 */
	@Override
	public boolean equals(Object o)
	{
		return this == o;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}
