package com.evtavia.amf;

/**
 * An AMF3 object of an externalizable class, holding the value its class wrote.
 */
public class AMFExternalizedObject extends AMFTypedObject
{
	/**
	 * A Map is written as flag bytes when the class has small-message fields; otherwise as one
	 * AMF3 value.
	 */
	private Object data;

	public AMFExternalizedObject(Traits classDefinition, Object data)
	{
		super(classDefinition);
		this.data = data;
	}

	public final Object getData()
	{
		return this.data;
	}

	public final void setData(Object data)
	{
		this.data = data;
	}

	@Override
	public String getType()
	{
		return "Externalized Object";
	}

	@Override
	public String toString()
	{
		return getName() + "(" + this.data + ")";
	}
}
