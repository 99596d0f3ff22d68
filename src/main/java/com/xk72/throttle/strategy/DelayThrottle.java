/*
 * Pauses rate/2 ms per call while enabled, so rate 300 gives 150 ms. throttleDelay sleeps and
 * returns that figure, or returns 0 without sleeping when it is not positive. peekDelay reports
 * the figure without sleeping.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.Throttle;

public final class DelayThrottle implements Throttle
{
	private volatile boolean enabled;
	private volatile int rate;
	
	@Override
	public final void setEnabled(boolean value)
	{
		this.enabled = value;
	}
	
  @Override
  public final void setRate(int kbps)
  {
    this.rate = kbps;
  }
	
	@Override
	public final long throttleDelay()
	{
		if (enabled)
		{
			long millis = rate / 2;
			if (millis > 0)
			{
				try
				{
					java.lang.Thread.sleep(millis);
				}
				catch (InterruptedException e) {}
				return millis;
			}
		}
		return 0;
	}

	@Override
	public final long peekDelay()
	{
		return enabled ? rate / 2 : 0;
	}
}
