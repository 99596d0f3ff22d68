package com.evtavia.amf;

/**
 * A value sent as a reference to an earlier value of the same stream; the reference is null when
 * the index did not resolve.
 */
public final class AmfValueNode implements AmfReference
{
	private final int index;
	private final AmfReference reference;

	public AmfValueNode(int index, AmfReference reference)
	{
		this.index = index;
		this.reference = reference;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final AmfReference getReference()
	{
		return this.reference;
	}

	@Override
	public String getType()
	{
		return "Reference";
	}

	@Override
	public String toString()
	{
		// A resolved reference shows the value it points to; an unresolved one shows its index,
		// e.g. "Reference #3".
		return this.reference != null ? String.valueOf(this.reference) : "Reference #" + this.index;
	}
}
