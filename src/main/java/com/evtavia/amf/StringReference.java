/*
 * Pairs an integer index, which can be changed after construction, with a fixed target value that
 * is also handed to the AmfReferenceBase constructor.
 */
package com.evtavia.amf;

public final class StringReference extends AmfReferenceBase implements IndexedReference
{
	private int index;
	private final AmfReferenceBase target;

	public StringReference(int idx, AmfReferenceBase target)
	{
		super(target);
	
		index = idx;
		this.target = target;
	}

	@Override
	public final String getType()
	{
		return "String Reference";
	}

	@Override
	public final int getIndex()
	{
		return index;
	}

	@Override
	public final void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public final AmfReference getTarget()
	{
		return target;
	}
}
