package com.evtavia.amf;

/**
 * A named part of an {@link AmfMessage} with a must-understand flag and its content; the message
 * keeps these in {@link AmfMessage#getBodies()}.
 */
public class AmfBody implements AmfNamedPart
{
	/**
	 * Written as UTF-8 with a 16-bit length; null is written as the text null.
	 */
	private String name;
	private boolean mustUnderstand;
	/**
	 * Written as one AMF0 value preceded by its 32-bit byte length.
	 */
	private Object content;

	public AmfBody()
	{
	}

	public AmfBody(String name, boolean mustUnderstand, Object content)
	{
		this.name = name;
		this.mustUnderstand = mustUnderstand;
		this.content = content;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public boolean isMustUnderstand()
	{
		return this.mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand)
	{
		this.mustUnderstand = mustUnderstand;
	}

	public Object getContent()
	{
		return this.content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
