package com.xk72.amf.rpc;

import java.util.List;

/**
 * One remote call of an AMF request: the method name, its parameters and the result from the
 * response (null when there is none yet).
 */
public final class AMFMethod
{
	private final String name;
	private final List<Object> parameters;
	private final Object result;

	public AMFMethod(String name, List<Object> parameters, Object result)
	{
		this.name = name;
		// The list is kept as given, not copied.
		this.parameters = parameters;
		this.result = result;
	}

	public String getName()
	{
		return name;
	}

	public List<Object> getParameters()
	{
		return parameters;
	}

	public Object getResult()
	{
		return result;
	}

	@Override
	public String toString()
	{
		// Only the name is shown; parameters and result are left out.
		return name;
	}
}
