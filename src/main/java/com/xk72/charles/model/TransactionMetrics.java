/*
 * Read access to a transaction's start and end times.
 */
package com.xk72.charles.model;

import java.util.Date;

public interface TransactionMetrics {

  public Date getStartTime();
  public Date getEndTime();

}
