/*
 * Uses a mutable class name as the identity of a definition: two definitions are equal only when
 * they are the same concrete class and their names match, two nulls included.
 */
package com.evtavia.amf;

/**
 * A class definition identified by its class name; an empty name is an anonymous class.
 */
public abstract class NamedDefinition
{
	private String className;

	protected NamedDefinition(String className)
	{
		this.className = className;
	}

	public final String getClassName()
	{
		return this.className;
	}

	public final void setClassName(String className)
	{
		this.className = className;
	}

	public abstract boolean isExternalizable();

	@Override
	public int hashCode()
	{
		return this.className == null ? 0 : this.className.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		// Comparing getClass rather than using instanceof keeps different subclasses with the same
		// name unequal.
		if(obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		NamedDefinition other = (NamedDefinition)obj;
		return this.className == null ? other.className == null : this.className.equals(other.className);
	}
}
