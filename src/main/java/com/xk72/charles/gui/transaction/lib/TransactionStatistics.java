/*
 * Accumulates summary statistics over a selection of model nodes. Visiting through the NodeVisitor
 * base, it counts each distinct Transaction once and folds its sizes, status, phase durations and
 * transfer rates into running totals, minima and maxima, plus the earliest and latest times.
 * Constructing it with an array visits that array at once, so the getters are ready afterwards.
 * Exception and blocked transactions are only counted. Other statuses also feed durations, rates
 * and two TimeIntervalTracker instances, one for request intervals and one for response intervals.
 */
package com.xk72.charles.gui.transaction.lib;

import com.app.proxy.ProxyEventStatus;
import com.xk72.charles.model.TransactionTimings;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.Transaction;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class TransactionStatistics
  extends NodeVisitor
{
  /**
   * Distinct transactions seen so far. Membership in this set decides whether a transaction is
   * counted, so equal transactions (by their equals and hashCode) count once.
   */
  private final Set<Transaction> transactions = new HashSet<Transaction>();

  /**
   * Non-null protocol versions of counted transactions, with duplicates collapsed by the set.
   */
  private Set<String> protocolVersions = new HashSet<String>();

  private int transactionCount = 0, completeCount = 0, incompleteCount = 0, exceptionCount = 0,
    blockedCount, keptAliveCount = 0;

  /**
   * Minima start at a sentinel and maxima at 0, so a minimum that no transaction updates is
   * returned as that sentinel. For example, getMinResponseSize gives 2147483647 when no
   * transaction completed.
   */
  private long minRequestSize = Integer.MAX_VALUE, maxRequestSize = 0,
    minResponseSize = Integer.MAX_VALUE, maxResponseSize = 0,
    minTotalSize = Integer.MAX_VALUE, maxTotalSize = 0,
    totalRequestSize = 0, totalResponseSize = 0, completeResponseSize = 0,
    decodedRequestSize = 0, decodedResponseSize = 0,
    totalDuration = 0, totalWaitTime = 0, totalRequestTime = 0, totalResponseTime = 0,
    minDuration = Long.MAX_VALUE, maxDuration = 0,
    minWaitTime = Long.MAX_VALUE, maxWaitTime = 0,
    totalDnsDuration, totalConnectDuration, totalSslDuration,
    minDnsDuration, minConnectDuration, minSslDuration,
    maxDnsDuration, maxConnectDuration, maxSslDuration;

  private int dnsCount, connectCount, sslCount;

  /**
   * Earliest start, request-begin and response-begin times, and latest end and request-complete
   * times. Each stays null until some transaction supplies one.
   */
  private Date startTime = null, endTime = null, requestBeginTime, requestCompleteTime, responseBeginTime;

  /**
   * Rates are bytes per second as floats; the minima start at Float.MAX_VALUE.
   */
  private float minRequestRate = Float.MAX_VALUE, maxRequestRate = 0,
    minResponseRate = Float.MAX_VALUE, maxResponseRate = 0,
    minThroughput = Float.MAX_VALUE, maxThroughput = 0;

  private TimeIntervalTracker requestTracker, responseTracker;

  /**
   * Sets the DNS, connect and SSL minima to Long.MAX_VALUE and creates both trackers. The array
   * constructor chains here first, so visiting never meets null trackers.
   */
  public TransactionStatistics()
  {
    minDnsDuration = Long.MAX_VALUE;
    minConnectDuration = Long.MAX_VALUE;
    minSslDuration = Long.MAX_VALUE;
    requestTracker = new TimeIntervalTracker();
    responseTracker = new TimeIntervalTracker();
  }

  public TransactionStatistics(ModelNode[] nodes)
  {
    this();
    this.visitAll(nodes);
  }

  /**
   * Visits further nodes into the same totals; the transaction set keeps already counted
   * transactions from being added twice.
   */
  private void addNodes(ModelNode nodes[])
  {
    this.visitAll(nodes);
  }

  @Override
  protected final void visitNode(ModelNode node)
  {
    // Nodes that are not transactions are ignored.
    if (node instanceof Transaction)
    {
      Transaction transaction = (Transaction) node;

      // Skipping known transactions keeps every count and total per distinct transaction, even
      // when it is reached through more than one node.
      if (!transactions.contains(transaction))
      {
        transactions.add(transaction);

        String protocolVersion = transaction.getProtocolVersion();
        if (protocolVersion != null)
        {
          protocolVersions.add(protocolVersion);
        }

        transactionCount++;
        // Boolean.TRUE.equals treats a null kept-alive flag as false without unboxing it.
        if (Boolean.TRUE.equals(transaction.getKeptAlive()))
        {
          keptAliveCount++;
        }

        if (startTime == null || transaction.getStartTime() != null && transaction.getStartTime().before(startTime))
        {
          startTime = transaction.getStartTime();
        }
        if (endTime == null || transaction.getEndTime() != null && transaction.getEndTime().after(endTime))
        {
          endTime = transaction.getEndTime();
        }

        // earlierDate and laterDate ignore a null on either side, so a transaction missing one of
        // these times leaves the running value unchanged.
        startTime = earlierDate(startTime, transaction.getStartTime());
        requestBeginTime = earlierDate(requestBeginTime, transaction.getRequestBeginTime());
        responseBeginTime = earlierDate(responseBeginTime, transaction.getResponseBeginTime());
        endTime = laterDate(endTime, transaction.getEndTime());
        requestCompleteTime = laterDate(requestCompleteTime, transaction.getRequestCompleteTime());

        // The request size minimum, maximum and total, and the response total and maximum, take
        // every transaction whatever its status. The response-size and total-size minima below
        // take only complete transactions.
        long size = transaction.getTotalRequestSize();
        if (size < minRequestSize)
        {
          minRequestSize = size;
        }
        if (size > maxRequestSize)
        {
          maxRequestSize = size;
        }
        totalRequestSize += size;
        decodedRequestSize += transaction.getTotalDecodedRequestSize();

        long responseSize = transaction.getTotalResponseSize();
        totalResponseSize += responseSize;

        if (responseSize > maxResponseSize)
        {
          maxResponseSize = responseSize;
        }

        if (size + responseSize > maxTotalSize)
        {
          maxTotalSize = size + responseSize;
        }

        // DNS lookups under 10ms are not counted
        if (transaction.getDnsDuration() != null && transaction.getDnsDuration() >= 10)
        {
          dnsCount++;

          long duration = transaction.getDnsDuration();
          totalDnsDuration += duration;
          minDnsDuration = Math.min(minDnsDuration, duration);
          maxDnsDuration = Math.max(maxDnsDuration, duration);
        }
        // Connect and SSL times count whenever present, with no lower threshold, so each count is
        // the number of transactions that reported that phase.
        if (transaction.getConnectDuration() != null)
        {
          connectCount++;

          long duration = transaction.getConnectDuration();
          totalConnectDuration += duration;
          minConnectDuration = Math.min(minConnectDuration, duration);
          maxConnectDuration = Math.max(maxConnectDuration, duration);
        }
        if (transaction.getSslDuration() != null)
        {
          sslCount++;

          long duration = transaction.getSslDuration();
          totalSslDuration += duration;
          minSslDuration = Math.min(minSslDuration, duration);
          maxSslDuration = Math.max(maxSslDuration, duration);
        }

        // Exception and blocked transactions stop after their counter. Any other status that is
        // not COMPLETE counts as incomplete, yet still feeds durations, rates and trackers.
        ProxyEventStatus status;
        if ((status = transaction.getStatus()) == ProxyEventStatus.EXCEPTION)
        {
          exceptionCount++;
        }
        else if (status == ProxyEventStatus.BLOCKED)
        {
          blockedCount++;
        }
        else
        {
          if (status == ProxyEventStatus.COMPLETE)
          {
            if (responseSize < minResponseSize)
            {
              minResponseSize = responseSize;
            }
            if (size + responseSize < minTotalSize)
            {
              minTotalSize = size + responseSize;
            }

            completeResponseSize += responseSize;

            decodedResponseSize += transaction.getTotalDecodedResponseSize();
            completeCount++;
          }
          else
          {
            incompleteCount++;
          }

          // The current time is read once per transaction. The time elapsed since start, or since
          // the response began, is derived from it and passed to TransactionTimings.
          long now = System.currentTimeMillis();

          if (transaction.getStartTime() != null)
          {
            long totalTime = TransactionTimings.getTotalDuration(transaction, now - transaction.getStartTime().getTime());
            totalDuration += totalTime;

            // The minimum duration comes only from complete transactions, while the maximum also
            // includes incomplete ones.
            if (status == ProxyEventStatus.COMPLETE && totalTime < minDuration)
            {
              minDuration = totalTime;
            }
            if (totalTime > maxDuration)
            {
              maxDuration = totalTime;
            }

            // Bytes per second over the whole transaction, e.g. 1000 request plus 3000 response
            // bytes in 2000 ms gives 2000. A zero duration divides by zero in float and gives
            // Infinity or NaN. The totalTime > 0 check keeps that out of the maximum, and neither
            // value passes the less-than test for the minimum.
            float throughput = (size + responseSize) / ((float) totalTime / 1000f);

            if (throughput < minThroughput)
            {
              minThroughput = throughput;
            }
            if (totalTime > 0 && throughput > maxThroughput)
            {
              maxThroughput = throughput;
            }
          }

          // The wait, request and download phases need both a start and a response-begin time. The
          // wait and request durations pass 0 as their second argument, and the download passes
          // the time elapsed since the response began.
          if (transaction.getStartTime() != null && transaction.getResponseBeginTime() != null)
          {
            long waitTime = TransactionTimings.getResponseDuration(transaction, (long) 0);
            long reqTime = TransactionTimings.getRequestDuration(transaction, (long) 0);
            long respTime = TransactionTimings.getDownloadDuration(transaction, now - transaction.getResponseBeginTime().getTime());

            totalWaitTime += waitTime;
            totalRequestTime += reqTime;
            totalResponseTime += respTime;

            if (waitTime < minWaitTime)
            {
              minWaitTime = waitTime;
            }
            if (waitTime > maxWaitTime)
            {
              maxWaitTime = waitTime;
            }

            // Request rate in bytes per second, e.g. 500 bytes over 250 ms gives 2000. As with
            // throughput, only a positive duration may raise the maximum.
            float requestRate = (float) size / ((float) reqTime / 1000.0f);
            if (requestRate < minRequestRate)
            {
              minRequestRate = requestRate;
            }
            if (reqTime > 0 && requestRate > maxRequestRate)
            {
              maxRequestRate = requestRate;
            }

            // The response rate is computed the same way, from the response size and the download
            // time.
            float responseRate = (float) responseSize / ((float) respTime / 1000.0f);

            if (responseRate < minResponseRate)
            {
              minResponseRate = responseRate;
            }
            if (respTime > 0 && responseRate > maxResponseRate)
            {
              maxResponseRate = responseRate;
            }
          }

          // Intervals go to the trackers only when both ends are known. Request intervals carry
          // the request size, and response intervals the response size.
          if (transaction.getRequestBeginTime() != null && transaction.getRequestCompleteTime() != null)
          {
            requestTracker.addInterval(transaction.getRequestBeginTime(), transaction.getRequestCompleteTime(), transaction.getTotalRequestSize());
          }

          // The response interval ends at the time TransactionTimings.getEndTimeOrNow returns, and
          // is skipped when that time or the response-begin time is null.
          Date responseEnd = TransactionTimings.getEndTimeOrNow(transaction);
          if (transaction.getResponseBeginTime() != null && responseEnd != null)
          {
            responseTracker.addInterval(transaction.getResponseBeginTime(), responseEnd, transaction.getTotalResponseSize());
          }
        }
      }
    }
  }

  /**
   * Applies the same accumulation as visitNode to a single transaction, with the same duplicate
   * check. Both bodies have to change together for the results to stay consistent.
   */
  private void addTransaction(Transaction transaction)
  {
    if (transactions.contains(transaction))
    {
      return;
    }

    transactions.add(transaction);

    String protocolVersion = transaction.getProtocolVersion();
    if (protocolVersion != null)
    {
      protocolVersions.add(protocolVersion);
    }

    transactionCount++;
    if (Boolean.TRUE.equals(transaction.getKeptAlive()))
    {
      keptAliveCount++;
    }

    if (startTime == null || transaction.getStartTime() != null && transaction.getStartTime().before(startTime))
    {
      startTime = transaction.getStartTime();
    }
    if (endTime == null || transaction.getEndTime() != null && transaction.getEndTime().after(endTime))
    {
      endTime = transaction.getEndTime();
    }

    startTime = earlierDate(startTime, transaction.getStartTime());
    requestBeginTime = earlierDate(requestBeginTime, transaction.getRequestBeginTime());
    responseBeginTime = earlierDate(responseBeginTime, transaction.getResponseBeginTime());
    endTime = laterDate(endTime, transaction.getEndTime());
    requestCompleteTime = laterDate(requestCompleteTime, transaction.getRequestCompleteTime());

    long size = transaction.getTotalRequestSize();
    if (size < minRequestSize)
    {
      minRequestSize = size;
    }
    if (size > maxRequestSize)
    {
      maxRequestSize = size;
    }
    totalRequestSize += size;
    decodedRequestSize += transaction.getTotalDecodedRequestSize();

    long responseSize = transaction.getTotalResponseSize();
    totalResponseSize += responseSize;

    if (responseSize > maxResponseSize)
    {
      maxResponseSize = responseSize;
    }

    if (size + responseSize > maxTotalSize)
    {
      maxTotalSize = size + responseSize;
    }

    if (transaction.getDnsDuration() != null && transaction.getDnsDuration() >= 10)
    {
      dnsCount++;

      long duration = transaction.getDnsDuration();
      totalDnsDuration += duration;
      minDnsDuration = Math.min(minDnsDuration, duration);
      maxDnsDuration = Math.max(maxDnsDuration, duration);
    }
    if (transaction.getConnectDuration() != null)
    {
      connectCount++;

      long duration = transaction.getConnectDuration();
      totalConnectDuration += duration;
      minConnectDuration = Math.min(minConnectDuration, duration);
      maxConnectDuration = Math.max(maxConnectDuration, duration);
    }
    if (transaction.getSslDuration() != null)
    {
      sslCount++;

      long duration = transaction.getSslDuration();
      totalSslDuration += duration;
      minSslDuration = Math.min(minSslDuration, duration);
      maxSslDuration = Math.max(maxSslDuration, duration);
    }

    ProxyEventStatus status;
    if ((status = transaction.getStatus()) == ProxyEventStatus.EXCEPTION)
    {
      exceptionCount++;
    }
    else if (status == ProxyEventStatus.BLOCKED)
    {
      blockedCount++;
    }
    else
    {
      if (status == ProxyEventStatus.COMPLETE)
      {
        if (responseSize < minResponseSize)
        {
          minResponseSize = responseSize;
        }
        if (size + responseSize < minTotalSize)
        {
          minTotalSize = size + responseSize;
        }

        completeResponseSize += responseSize;

        decodedResponseSize += transaction.getTotalDecodedResponseSize();
        completeCount++;
      }
      else
      {
        incompleteCount++;
      }

      long now = System.currentTimeMillis();

      if (transaction.getStartTime() != null)
      {
        long totalTime = TransactionTimings.getTotalDuration(transaction, now - transaction.getStartTime().getTime());
        totalDuration += totalTime;

        if (status == ProxyEventStatus.COMPLETE && totalTime < minDuration)
        {
          minDuration = totalTime;
        }
        if (totalTime > maxDuration)
        {
          maxDuration = totalTime;
        }

        float throughput = (size + responseSize) / ((float) totalTime / 1000f);

        if (throughput < minThroughput)
        {
          minThroughput = throughput;
        }
        if (totalTime > 0 && throughput > maxThroughput)
        {
          maxThroughput = throughput;
        }
      }

      if (transaction.getStartTime() != null && transaction.getResponseBeginTime() != null)
      {
        long waitTime = TransactionTimings.getResponseDuration(transaction, (long) 0);
        long reqTime = TransactionTimings.getRequestDuration(transaction, (long) 0);
        long respTime = TransactionTimings.getDownloadDuration(transaction, now - transaction.getResponseBeginTime().getTime());

        totalWaitTime += waitTime;
        totalRequestTime += reqTime;
        totalResponseTime += respTime;

        if (waitTime < minWaitTime)
        {
          minWaitTime = waitTime;
        }
        if (waitTime > maxWaitTime)
        {
          maxWaitTime = waitTime;
        }

        float requestRate = (float) size / ((float) reqTime / 1000.0f);
        if (requestRate < minRequestRate)
        {
          minRequestRate = requestRate;
        }
        if (reqTime > 0 && requestRate > maxRequestRate)
        {
          maxRequestRate = requestRate;
        }

        float responseRate = (float) responseSize / ((float) respTime / 1000.0f);

        if (responseRate < minResponseRate)
        {
          minResponseRate = responseRate;
        }
        if (respTime > 0 && responseRate > maxResponseRate)
        {
          maxResponseRate = responseRate;
        }
      }

      if (transaction.getRequestBeginTime() != null && transaction.getRequestCompleteTime() != null)
      {
        requestTracker.addInterval(transaction.getRequestBeginTime(), transaction.getRequestCompleteTime(), transaction.getTotalRequestSize());
      }

      Date responseEnd = TransactionTimings.getEndTimeOrNow(transaction);
      if (transaction.getResponseBeginTime() != null && responseEnd != null)
      {
        responseTracker.addInterval(transaction.getResponseBeginTime(), responseEnd, transaction.getTotalResponseSize());
      }
    }
  }

  /**
   * Returns the other argument when either is null, so the result is null only if both are.
   * Otherwise it returns the earlier date, and date2 when they are equal, e.g. millisecond times
   * 500 and 300 give 300.
   */
  private static Date earlierDate(Date key, Date date2)
  {
    if (key == null)
    {
      return date2;
    }
    else if (date2 == null)
    {
      return key;
    }

    if (key.before(date2))
    {
      return key;
    }
    else
    {
      return date2;
    }
  }

  /**
   * Mirror of earlierDate that picks the later date; equal dates again return date2.
   */
  private static Date laterDate(Date key, Date date2)
  {
    if (key == null)
    {
      return date2;
    }
    else if (date2 == null)
    {
      return key;
    }

    if (key.after(date2))
    {
      return key;
    }
    else
    {
      return date2;
    }
  }

  /**
   * Maxima read 0 when no transaction contributed, e.g. getMaxDuration when every transaction was
   * an exception or blocked.
   */
  public final long getMaxDuration()
  {
    return maxDuration;
  }

  public final long getMaxWaitTime()
  {
    return maxWaitTime;
  }

  public final long getMaxRequestSize()
  {
    return maxRequestSize;
  }

  public final long getMaxResponseSize()
  {
    return maxResponseSize;
  }

  public final float getMaxResponseRate()
  {
    return maxResponseRate;
  }

  public final long getMaxTotalSize()
  {
    return maxTotalSize;
  }

  public final float getMaxThroughput()
  {
    return maxThroughput;
  }

  public final Date getEndTime()
  {
    return endTime;
  }

  private Date getRequestCompleteTime()
  {
    return requestCompleteTime;
  }

  /**
   * Minima that no transaction updated return their starting sentinel, so the matching count tells
   * whether the value is real. For example, getMinDnsDuration with a dnsCount of 0 gives
   * Long.MAX_VALUE.
   */
  public final long getMinDuration()
  {
    return minDuration;
  }

  public final long getMinWaitTime()
  {
    return minWaitTime;
  }

  public final long getMinResponseSize()
  {
    return minResponseSize;
  }

  public final long getMinRequestSize()
  {
    return minRequestSize;
  }

  public final float getMinRequestRate()
  {
    return minRequestRate;
  }

  public final float getMinResponseRate()
  {
    return minResponseRate;
  }

  public final long getMinTotalSize()
  {
    return minTotalSize;
  }

  public final float getMinThroughput()
  {
    return minThroughput;
  }

  public final long getMinConnectDuration()
  {
    return minConnectDuration;
  }

  public final long getMinSslDuration()
  {
    return minSslDuration;
  }

  public final long getMinDnsDuration()
  {
    return minDnsDuration;
  }

  public final float getMaxRequestRate()
  {
    return maxRequestRate;
  }

  public final long getMaxConnectDuration()
  {
    return maxConnectDuration;
  }

  public final long getMaxSslDuration()
  {
    return maxSslDuration;
  }

  public final long getMaxDnsDuration()
  {
    return maxDnsDuration;
  }

  public final long getTotalDuration()
  {
    return totalDuration;
  }

  public final long getTotalWaitTime()
  {
    return totalWaitTime;
  }

  public final long getTotalRequestTime()
  {
    return totalRequestTime;
  }

  public final long getTotalResponseTime()
  {
    return totalResponseTime;
  }

  public final long getTotalDnsDuration()
  {
    return totalDnsDuration;
  }

  public final long getTotalConnectDuration()
  {
    return totalConnectDuration;
  }

  public final long getTotalSslDuration()
  {
    return totalSslDuration;
  }

  public final long getTotalRequestSize()
  {
    return totalRequestSize;
  }

  public final long getTotalResponseSize()
  {
    return totalResponseSize;
  }

  public final long getCompleteResponseSize()
  {
    return completeResponseSize;
  }

  /**
   * Each counted transaction takes exactly one status branch, so complete, incomplete, exception
   * and blocked counts add up to getTransactionCount.
   */
  public final int getCompleteCount()
  {
    return completeCount;
  }

  public final int getIncompleteCount()
  {
    return incompleteCount;
  }

  public final long getDecodedRequestSize()
  {
    return decodedRequestSize;
  }

  public final long getDecodedResponseSize()
  {
    return decodedResponseSize;
  }

  public final int getTransactionCount()
  {
    return transactionCount;
  }

  public final int getExceptionCount()
  {
    return exceptionCount;
  }

  public final int getBlockedCount()
  {
    return blockedCount;
  }

  public final int getKeptAliveCount()
  {
    return keptAliveCount;
  }

  public final int getDnsCount()
  {
    return dnsCount;
  }

  public final int getConnectCount()
  {
    return connectCount;
  }

  public final int getSslCount()
  {
    return sslCount;
  }

  /**
   * Null when no visited transaction had a start time; getEndTime behaves the same for end times.
   */
  public final Date getStartTime()
  {
    return startTime;
  }

  private Date getRequestBeginTime()
  {
    return requestBeginTime;
  }

  private Date getResponseBeginTime()
  {
    return responseBeginTime;
  }

  /**
   * Returns the live set, so changes a caller makes alter these statistics.
   */
  public final Set<String> getProtocolVersions()
  {
    return protocolVersions;
  }

  /**
   * Both request getters read requestTracker, which only holds intervals from non-exception,
   * non-blocked transactions with begin and complete times. The response getters read
   * responseTracker in the same way.
   */
  public final long getRequestRateMin()
  {
    return requestTracker.getDuration();
  }

  public final long getRequestRateMax()
  {
    return requestTracker.getTotalTime();
  }

  public final long getResponseRateMin()
  {
    return responseTracker.getDuration();
  }

  public final long getResponseRateMax()
  {
    return responseTracker.getTotalTime();
  }
}
