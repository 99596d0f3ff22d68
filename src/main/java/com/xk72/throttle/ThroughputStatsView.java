/*
 * Presents a ThrottleSource as ThroughputStats by mapping each statistic to a source value: the
 * queue limit, the buffer limit, half the jitter, and the latency base as the allowance.
 */
package com.xk72.throttle;

final class ThroughputStatsView implements ThroughputStats
{
	private ThrottleSource connection;
	
	ThroughputStatsView(ThrottleSource connection)
	{
		this.connection = connection;
	}
	@Override
	public final int getQueued()
	{
		return connection.getQueueLimit();
	}
	@Override
	public final int getAllowance()
	{
		// Without a controller the raw base is reported.
		return connection.controller == null ? connection.getLatencyBase() : connection.controller.scaleToRate(connection.getLatencyBase());
	}
	@Override
	public final int getWindow()
	{
		// Reports half of the source's jitter, as ThrottleStatisticsView does.
		return connection.getJitter() / 2;
	}
  @Override
  public final int getLimit()
  {
    return connection.getBufferLimit();
  }
}
