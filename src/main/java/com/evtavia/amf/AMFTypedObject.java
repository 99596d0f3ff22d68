package com.evtavia.amf;

/**
 * An AMF object: its members in order and its class definition. Anonymous objects have an empty
 * class name.
 */
public class AMFTypedObject extends AMFMixedArray
{
	private final Traits classDefinition;

	public AMFTypedObject(Traits classDefinition)
	{
		this.classDefinition = classDefinition;
	}

	public final Traits getClassDefinition()
	{
		return this.classDefinition;
	}

	/**
	 * May be null or empty for an anonymous object; callers treat both alike.
	 */
	public final String getName()
	{
		return this.classDefinition.getClassName();
	}

	@Override
	public String getType()
	{
		return "Object";
	}

	/**
	 * An anonymous object prints as its members alone.
	 */
	@Override
	public String toString()
	{
		return getName() == null || getName().length() == 0 ? super.toString() : getName() + super.toString();
	}
}
