/*
 * Abstract timeline row whose subclasses fill the public time fields from a transaction in
 * loadTransaction and then build the row's timeline and duration text from them.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public abstract class TimelineRowBase {

  public long startTime;
  public long endTime;
  public long minStart;
  public long maxEnd;
  public boolean ongoing;

  // request-complete and response-begin times, -1 when unknown
  public long[] milestones;

  public abstract void loadTransaction(Transaction transaction);

  public abstract String getTimelineLabel();

  public abstract String getDurationLabel();

}
