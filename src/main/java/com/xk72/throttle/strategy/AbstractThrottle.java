/*
 * Base for rate-limiting strategies built on a per-tick byte budget. While enabled, run is handed
 * to BackgroundTasks and zeroes the budget every TICK_MS, waking waiters. reserve admits callers
 * one at a time, in FIFO order through the NodePool, and each may draw at most a quarter of the
 * allowance per tick. pace then sleeps so the bytes moved cost count*1000/allowance ms.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.ProxyAbortIOException;
import com.xk72.throttle.ThroughputStats;
import com.xk72.throttle.BandwidthThrottle;
import com.renleto.util.BackgroundTasks;

public abstract class AbstractThrottle implements BandwidthThrottle, Runnable
{
	private static final int TICK_MS = 250;

  private volatile ThroughputStats stats;
	private final java.lang.Object monitor = new java.lang.Object();
  private int budget;
	private final NodePool pool = new NodePool();
	private volatile boolean enabled;
	private boolean ticking; // guarded by monitor
  
  private static double referenceBytes = 10240.0;
  
  public AbstractThrottle()
  {
    super();
    this.enabled = false;
    budget = 0;
  }
  
	@Override
  public final void reset()
  {
    setEnabled(false);
  }
	
	@Override
  public final void setStats(ThroughputStats stats)
  {
    this.stats = stats;
  }
	
	private static int slotsPerTick()
	{
		return 1000 / TICK_MS; // 4 slots per second, 1 every 250ms
	}
  
  @Override
  public void run()
  {
		long marker = java.lang.System.currentTimeMillis() + TICK_MS;
    while (keepTicking())
    {
			// reset the budget for this tick and unblock any threads waiting for their bytes
			synchronized (this)
			{
				budget = 0;
				notifyAll();
			}

			// wait for 1/n th of a second
			try
      {
				synchronized (monitor)
				{
					// Deadlines step from a fixed marker, so late wake-ups don't drift the
					// schedule.
					long actual = marker - java.lang.System.currentTimeMillis();
					marker += TICK_MS;
					if (actual > 0)
						monitor.wait(actual);
				}
      }
      catch (InterruptedException e) {}
    }
  }

	private boolean keepTicking()
	{
		synchronized (monitor)
		{
			// Clearing ticking under the lock that setEnabled uses lets a later enable start a
			// fresh ticker.
			if (!enabled)
				ticking = false;
			return enabled;
		}
	}

  @Override
  public final void pace(int latentCount, long latencyStart) throws ProxyAbortIOException
  {
    final ThroughputStats p = stats;
    if (enabled && p != null && latentCount != 0)
    {
      if (latentCount > 0)
      {
        // randomly abort; larger amounts are more likely to be dropped
        if (p.getQueued() < 100)
        {
          // Queued 50 and 10240 bytes give prob 0.5; 20480 bytes give 0.25.
          double base = p.getQueued() / 100.0;
          double baseExp = latentCount / 10240.0;
          double prob = Math.pow(base, baseExp);
          double rand = Math.random();
          if (rand > prob)
            throw new ProxyAbortIOException();
        }
      }
      long duration = java.lang.System.currentTimeMillis() - latencyStart;
      int allowance = p.getAllowance();
      // For example, 4096 bytes at allowance 8192 is 500 ms; if 120 ms have already passed, the
      // thread sleeps 380.
      long latencyMs = ((long)latentCount * 1000L) / allowance;
      
      if (duration < latencyMs)
      {
        try
        {
          java.lang.Thread.sleep(latencyMs - duration);
        }
        catch (InterruptedException e) {}
      }
			else
			if (duration == 0 && latencyMs == 0) // sub-millisecond latency
			{
				try
				{
					// latencyMs of 0 means count*1000 < allowance, which keeps these nanoseconds
					// under 1000000 as sleep requires.
					java.lang.Thread.sleep(0, (int)((long)latentCount * 1000000L / allowance));
				}
				catch (InterruptedException e) {}
			}
    }
  }
	
  
  public abstract int chunkSize(ThroughputStats p);

  @Override
  public final int reserve(int bytes)
	{
    final ThroughputStats p = stats;
    if (enabled && p != null)
		{
			int size = Math.min(bytes, chunkSize(p));
			// maximum bytes to allow per tick
			int limit = p.getAllowance() / slotsPerTick();
			try
			{
				Object token = pool.acquire();
				try
				{
					synchronized(this)
					{
						int remaining = size;
						while (remaining > 0 && enabled)
						{
							// With allowance 8000 the limit is 2000: a 5000-byte reserve takes
							// 2000, waits a tick, takes 2000, waits again, then takes 1000.
							int available = limit - budget;
							int chunk = Math.min(available, remaining);
							remaining -= chunk;
							budget += chunk;
							if (remaining > 0)
								wait();
						}
					}
				}
				finally
				{
					pool.release(token);
				}
			}
			catch (InterruptedException e) {}
			// size is returned even if the wait was interrupted or the throttle was disabled
			// mid-loop.
			return size;
		}
		else
			return bytes;
	}
  
	@Override
  public final boolean isEnabled()
  {
    return enabled;
  }

	@Override
  public final void setEnabled(boolean value)
  {
		synchronized(monitor)
		{
			if (value != enabled)
			{
				enabled = value;
				if (value)
				{
					if (!ticking)
					{
						ticking = true;
						BackgroundTasks.execute(this);
					}
				}
				else
					monitor.notify();
			}
		}
		// Wakes reserve waiters so they re-check enabled, which lets a disable release them; the
		// monitor.notify above ends the ticker's wait early.
		synchronized(this)
		{
			notifyAll();
		}
  }
}
