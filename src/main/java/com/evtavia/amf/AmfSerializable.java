package com.evtavia.amf;

import java.io.Serializable;

/**
 * Marks a value class that can be carried in AMF as a plain bean.
 */
public interface AmfSerializable extends Serializable
{
}
