package com.evtavia.amf;

/**
 * A reference by position in a reference table.
 */
public interface IndexedReference
{
	/**
	 * The position of the referred value in its reference table.
	 */
	public int getIndex();

	public void setIndex(int index);

	public AmfReference getTarget();
}
