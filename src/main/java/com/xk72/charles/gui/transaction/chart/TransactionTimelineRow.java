/*
 * Timeline row for one transaction, taking the time window and formatter from the shared
 * ChartTimelineTableModel. loadTransaction must run before either label method, since they read
 * the fields and milestones it sets.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class TransactionTimelineRow extends TimelineRowBase {

  private long totalBytes;

  private ChartTimelineTableModel timelineModel;

  public TransactionTimelineRow(ChartTimelineTableModel model) {
    super();
    this.timelineModel = model;
  }

  @Override
  public final void loadTransaction(Transaction transaction) {
    // The model's minStart and maxEnd must be non-null whenever a row is loaded.
    minStart = timelineModel.minStart.getTime();
    maxEnd = timelineModel.maxEnd.getTime();

    // Missing times fall back to the model's window: no start becomes minStart, and no end becomes
    // maxEnd with ongoing set.
    startTime = transaction.getStartTime() != null ? transaction.getStartTime().getTime() : timelineModel.minStart.getTime();
    milestones = new long[] { 
      transaction.getRequestCompleteTime() != null ? transaction.getRequestCompleteTime().getTime() : -1, 
      transaction.getResponseBeginTime() != null ? transaction.getResponseBeginTime().getTime() : -1
    };
    if (transaction.getEndTime() != null) {
      endTime = transaction.getEndTime().getTime();
      ongoing = false;
    } else {
      endTime = timelineModel.maxEnd.getTime();
      ongoing = true;
    }
    // Counts headers and bodies in both directions.
    totalBytes = transaction.getRequestHeaderSize() + transaction.getRequestSize() + transaction.getResponseHeaderSize() + transaction.getResponseSize();
  }

  @Override
  public final String getTimelineLabel() {
    StringBuilder sb = new StringBuilder();
    // Times are relative to minStart; e.g. minStart 1000, start 1200, request complete 1300,
    // response begin 1500 and end 1700 give 200 - 700, Request 100, Latency 200, Response 200 and
    // Total 500.
    timelineModel.formatter.appendDuration(sb, startTime - minStart);
    if (!ongoing) {
      sb.append(" - ");
      timelineModel.formatter.appendDuration(sb, endTime - minStart);
    } else {
      // An ongoing row shows an ellipsis instead of an end time, though Total still measures up to
      // the model's maxEnd.
      sb.append(" - \u2026");
    }
    sb.append("   ");
    if (milestones[0] != -1) {
      sb.append(" Request: ");
      timelineModel.formatter.appendDuration(sb, milestones[0] - startTime);
      // Latency needs both milestones, while Response shows whenever the response began, even
      // without a request-complete time.
      if (milestones[1] != -1) {
        sb.append(" Latency: ");
        timelineModel.formatter.appendDuration(sb, milestones[1] - milestones[0]);
      }
    }
    if (milestones[1] != -1) {
      sb.append(" Response: ");
      timelineModel.formatter.appendDuration(sb, endTime - milestones[1]);
    }
    sb.append(" Total: ");
    timelineModel.formatter.appendDuration(sb, endTime - startTime);
    sb.append(" / ");
    sb.append(timelineModel.formatter.formatBytes(totalBytes));
    return sb.toString();
  }

  @Override
  public final String getDurationLabel() {
    String label = timelineModel.formatter.formatDuration(endTime - startTime);
    return label;
  }

}
