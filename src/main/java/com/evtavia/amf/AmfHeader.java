package com.evtavia.amf;

/**
 * A part of an {@link AmfMessage} addressed to a target, with the response URI its reply goes to
 * and its data; the message keeps these in {@link AmfMessage#getHeaders()}.
 */
public class AmfHeader
{
	/**
	 * Target and response are written as UTF-8 with a 16-bit length; null becomes the text null.
	 */
	private String target;
	private String response;
	/**
	 * Written as a length-prefixed AMF0 value with fresh reference tables.
	 */
	private Object data;

	public AmfHeader()
	{
	}

	public AmfHeader(String target, String response, Object data)
	{
		this.target = target;
		this.response = response;
		this.data = data;
	}

	public String getTarget()
	{
		return this.target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getResponse()
	{
		return this.response;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}

	public Object getData()
	{
		return this.data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return this.target;
	}
}
