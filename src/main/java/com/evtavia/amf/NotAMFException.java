package com.evtavia.amf;

import java.io.IOException;

/**
 * The data is not a valid AMF message or value.
 */
public class NotAMFException extends IOException
{
	/**
	 * Being an IOException, it is caught together with other read failures.
	 */
	public NotAMFException(String message)
	{
		super(message);
	}

	public NotAMFException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
