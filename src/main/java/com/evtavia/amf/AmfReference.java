/*
 * Common contract for AMF values: each reports a user-friendly type name.
 */
package com.evtavia.amf;

public interface AmfReference
{
	public abstract String getType();
}
