package com.evtavia.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable message holding a version and its headers and bodies in insertion order.
 */
public class AmfMessage
{
	private int version;
	private final List<AmfHeader> headers = new ArrayList<AmfHeader>();
	private final List<AmfBody> bodies = new ArrayList<AmfBody>();

	/**
	 * The AMF version number of this {@link AmfMessage}.
	 * */
	public final int getVersion()
	{
		return this.version;
	}

	/**
	 * Sets the AMF version number of this {@link AmfMessage}.
	 * */
	public final void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * A {@link List} of {@link AmfHeader}.
	 * */
	public final List<AmfHeader> getHeaders()
	{
		// Returns the live list, so changes made by callers alter this message.
		return this.headers;
	}

	/**
	 * A {@link List} of {@link AmfBody}.
	 * */
	public final List<AmfBody> getBodies()
	{
		return this.bodies;
	}
	
	/**
	 * Adds an {@link AmfBody} to this {@link AmfMessage}.
	 * */
	public final void addBody(AmfBody body)
	{
		this.bodies.add(body);
	}
	
	/**
	 * Adds an {@link AmfHeader} to this {@link AmfMessage}.
	 * */
	public final void addHeader(AmfHeader header)
	{
		this.headers.add(header);
	}

	@Override
	public String toString()
	{
		return "AMF Message";
	}
}
