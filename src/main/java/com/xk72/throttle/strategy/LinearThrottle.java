/*
 * Chunks are one tenth of the allowance, so allowance 8000 caps reserves at 800 bytes.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.ThroughputStats;

public final class LinearThrottle extends AbstractThrottle
{
	private static final int SCALE = 10;
	
	@Override
	public final int chunkSize(ThroughputStats stats)
	{
		return stats.getAllowance() / SCALE;
	}
}
