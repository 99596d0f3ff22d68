package com.evtavia.amf;

/**
 * An AMF array or object value; size is its number of entries.
 */
public interface AmfArray extends AmfReference
{
	/**
	 * For a mixed array this counts every entry, named and dense.
	 */
	public int size();
}
