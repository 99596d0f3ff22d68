package com.xk72.throttle;

/**
 * Read-only view over a connection's throughput figures for the throttle strategies.
 */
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
		return connection.getQueued();
	}
	@Override
	public final int getAllowance()
	{
		return connection.rateScale.scale(connection.getRate());
	}
	@Override
	public final int getWindow()
	{
		// Reports half of the connection's window.
		return connection.getWindow() / 2;
	}
  @Override
  public final int getLimit()
  {
    return connection.getLimit();
  }
}
