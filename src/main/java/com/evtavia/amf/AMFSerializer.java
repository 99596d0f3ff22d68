/*
 * Contract for writing an AmfMessage to a stream as AMF bytes.
 */
package com.evtavia.amf;

import java.io.IOException;
import java.io.OutputStream;

public interface AMFSerializer
{
	public void writeMessage(AmfMessage message, OutputStream out) throws IOException;
}
