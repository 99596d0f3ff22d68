/*
 * Holds the protobuf viewer's settings: a config location, whether JSON is used, the descriptor
 * URL, the message type and the delimited flag. It also has static helpers that order transactions
 * by start time.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.model.TransactionMetrics;

import java.util.Date;

public class ProtoViewerSettings {
  private AbstractProtocolBuffersViewer.ConfigLocation location;
  private boolean json;
  private String descriptorUrl;
  private String messageType;
  /**
   * Boxed, so it can be null, as it is after the no-argument constructor.
   */
  private Boolean delimited;

  public ProtoViewerSettings(AbstractProtocolBuffersViewer.ConfigLocation location, boolean json, String descriptorUrl, String messageType, Boolean delimited) {
    this.location = location;
    this.json = json;
    this.descriptorUrl = descriptorUrl;
    this.messageType = messageType;
    this.delimited = delimited;
  }

  public final AbstractProtocolBuffersViewer.ConfigLocation getLocation() {
    return location;
  }

  public final boolean isJson() {
    return json;
  }

  public final String getDescriptorUrl() {
    return descriptorUrl;
  }

  public final String getMessageType() {
    return messageType;
  }

  public final Boolean getDelimited() {
    return delimited;
  }

  /**
   * Leaves every field at its default: null references and json false.
   */
  public ProtoViewerSettings() {
  }

  /**
   * Orders a missing start time before any present one, and the identity check makes two nulls
   * equal. Otherwise Date.compareTo decides.
   */
  public static int compareStartTime(TransactionMetrics tr1, TransactionMetrics tr2) {
    Date startTime1 = tr1.getStartTime();
    Date startTime2 = tr2.getStartTime();

    if (startTime1 == startTime2)
      return 0;
    if (startTime1 == null)
      return -1;
    if (startTime2 == null)
      return 1;
    return startTime1.compareTo(startTime2);
  }

  /**
   * True only when tr1's start time sorts strictly before tr2's under compareStartTime, including
   * when only tr1's is null.
   */
  private static boolean isBefore(TransactionMetrics tr1, TransactionMetrics tr2) {
    return compareStartTime(tr1, tr2) < 0;
  }

  private static boolean isAfter(TransactionMetrics tr1, TransactionMetrics tr2) {
    return compareStartTime(tr1, tr2) > 0;
  }
}
