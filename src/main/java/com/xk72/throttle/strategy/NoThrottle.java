/*
 * Pass-through for both throttle interfaces: reserve grants the full preferred count, pace and
 * throttleDelay return at once, delays read as 0, and isEnabled stays false whatever setEnabled
 * receives.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThroughputStats;
import com.xk72.throttle.BandwidthThrottle;

public final class NoThrottle implements Throttle, BandwidthThrottle
{
	@Override
	public final void setStats(ThroughputStats stats) {}
	@Override
	public final int reserve(int preferred)
	{
		return preferred;
	}
	@Override
	public final boolean isEnabled()
	{
		return false;
	}
	@Override
	public final void setEnabled(boolean value) {}
	@Override
	public final void pace(int amount, long time) {}
	@Override
	public final void reset() {}
	@Override
	public final long throttleDelay()
	{
		return 0;
	}
	@Override
	public final long peekDelay()
	{
		return 0;
	}
  @Override
  public final void setRate(int kbps) {}
}
