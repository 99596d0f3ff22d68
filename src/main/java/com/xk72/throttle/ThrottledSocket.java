/*
 * Wraps the connector's socket streams in throttling layers, each built on first request and then
 * cached. Output goes through a ThrottledOutputStream paced by writeControl, over a
 * LatencyOutputStream driven by the shared throttle. Input comes from a ThrottledInputStream on
 * the raw stream, is metered, and is then paced by readControl.
 */
package com.xk72.throttle;

import com.app.proxy.AddressConnector;

public final class ThrottledSocket extends AddressConnector
{
  private final com.xk72.throttle.Throttle throttle;
  private final BandwidthThrottle readControl;
  private final BandwidthThrottle writeControl;
  private java.io.OutputStream output;
  private java.io.InputStream input;
  private ThrottledInputStream inputThrottle;
  
  private ThrottledSocket(String hostname, int port, com.xk72.throttle.Throttle throttle, BandwidthThrottle readControl, BandwidthThrottle writeControl)
  {
    super(hostname, port);
    this.throttle = throttle;
    this.readControl = readControl;
    this.writeControl = writeControl;
  }
  
  public ThrottledSocket(java.net.InetAddress address, String hostname, int port, com.xk72.throttle.Throttle throttle, BandwidthThrottle readControl, BandwidthThrottle writeControl)
  {
    super(address, port);
    this.throttle = throttle;
    this.readControl = readControl;
    this.writeControl = writeControl;
  }
	
	@Override
  public final java.io.OutputStream getOutputStream() throws java.io.IOException
	{
	  // Later calls return the same writer, so all writes share one pacing chain.
	  if (output == null)
      output = new ThrottledOutputStream(new LatencyOutputStream(throttle, super.getOutputStream()), writeControl);
    return output;
  }
  
	@Override
  public final java.io.InputStream getInputStream() throws java.io.IOException
	{
    // inputThrottle is assigned together with input, so getLocalUsableAddresses can read it
    // without a null test whenever input is non-null.
    if (input == null)
    {
      inputThrottle = new ThrottledInputStream(throttle, super.getInputStream()); // start the stream before passing it into the paced stream
      input = new PacedInputStream(new com.xk72.proxy.io.MeteredInputStream(inputThrottle), readControl);
    }
    return input;
  }
	
	public final boolean getLocalUsableAddresses()
	{
		// usable unless the input stream has been opened and is no longer active
		if (input == null || inputThrottle.isActive())
			return true;
		return false;
	}
}
