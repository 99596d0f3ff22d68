package com.evtavia.amf;

import java.util.ArrayList;

/**
 * A dense AMF array (AMF0 strict array, AMF3 array without named entries).
 */
public class AmfList extends ArrayList<Object> implements AmfArray
{
	public AmfList()
	{
	}

	@Override
	public String getType()
	{
		return "Array";
	}

	/**
	 * Identity equality keeps lists with equal contents apart in reference tables.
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
