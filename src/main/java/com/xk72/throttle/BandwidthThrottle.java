package com.xk72.throttle;

/**
 * Throttles bandwidth: reserve picks a chunk size and pace sleeps for the latency
 * it should cost.
 */
public interface BandwidthThrottle
{
	// provide a statistics interface from which this throttle can derive it's behaviour
	void setStats(ThroughputStats stats);
	// return a byte count within the workable bounds of this throttle
	int reserve(int preferred);
	// pause current thread by an appropriate latency for the amount of data sent/received
	void pace(int amount, long time) throws ProxyAbortIOException;
	// is the throttle enabled
	boolean isEnabled();
	// set the enabled state of the throttle
	void setEnabled(boolean value);
	// clear any state in this throttle instance
	void reset();
}
