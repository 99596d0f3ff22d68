/*
 * Sizes chunks from the stats' limit; a limit of 0 or less returns MAX_VALUE, so reserve grants
 * the caller's full count.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.ThroughputStats;

public class TieredThrottle extends AbstractThrottle
{
	@Override
	public final int chunkSize(ThroughputStats stats)
	{
		int limit = stats.getLimit();
		// keep 52 below the limit, at least 1
		if (limit > 52)
			return limit - 52;
		else
		if (limit > 0)
			return 1;
		return Integer.MAX_VALUE;
	}
}
