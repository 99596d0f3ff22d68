package com.evtavia.amf;

/**
 * Base of values that stand for another value, such as an entry of a reference table.
 */
public abstract class AmfReferenceBase implements AmfReference
{
	private final AmfReferenceBase target;

	protected AmfReferenceBase()
	{
		this(null);
	}

	/**
	 * Without a target, toString falls back to getType.
	 */
	protected AmfReferenceBase(AmfReferenceBase target)
	{
		this.target = target;
	}

	/**
	 * Shows the value referred to, or this reference's type when there is none.
	 */
	@Override
	public String toString()
	{
		return this.target != null ? this.target.toString() : getType();
	}
}
