/*
 * Derives durations in milliseconds and byte rates from a transaction's timestamps, returning the
 * caller's fallback when a needed time is missing. An unfinished transaction is measured up to the
 * current time through getEndTimeOrNow. One that completed, failed or was blocked without an end
 * time has no end at all. Total and response durations subtract getWaitTime: the gap before the
 * request began, less DNS, connect and SSL time.
 */
package com.xk72.charles.model;

import com.app.proxy.ProxyEventStatus;

import java.util.Date;

public final class TransactionTimings {
    /**
     * Example: start 0, end 1000, request begin 300, DNS 100, connect 50 and no SSL give a wait of
     * 150, so the total is 1000 - 0 - 150 = 850.
     */
    public static Long getTotalDuration(Transaction tx, Long fallback) {
        Date endtime = getEndTimeOrNow(tx);
        if (tx.getStartTime() == null || endtime == null)
            return fallback;
        else
            return endtime.getTime() - tx.getStartTime().getTime() - getWaitTime(tx, 0L);
    }

    public static Long getResponseDuration(Transaction tx, Long fallback) {
        if (tx.getResponseBeginTime() == null) {
            return fallback;
        }

        // Prefers the gap from request completion to the first response; without a completion
        // time, it measures from the start, less the wait.
        if (tx.getRequestCompleteTime() != null) {
            return tx.getResponseBeginTime().getTime() - tx.getRequestCompleteTime().getTime();
        }

        if (tx.getStartTime() != null) {
            return tx.getResponseBeginTime().getTime() - tx.getStartTime().getTime() - getWaitTime(tx, 0L);
        }

        return fallback;
    }

    public static Long getRequestDuration(Transaction tx, Long fallback) {
        if (tx.getRequestBeginTime() == null) {
            return fallback;
        }

        if (tx.getRequestCompleteTime() != null) {
            return tx.getRequestCompleteTime().getTime() - tx.getRequestBeginTime().getTime();
        } else {
            Date endTime = getEndTimeOrNow(tx);
            if (endTime == null)
                return fallback;
            return endTime.getTime() - tx.getRequestBeginTime().getTime();
        }

    }

    public static Long getDownloadDuration(Transaction tx, Long fallback) {
        Date endTime = getEndTimeOrNow(tx);
        if (tx.getResponseBeginTime() == null || endTime == null)
            return fallback;
        else
            return endTime.getTime() - tx.getResponseBeginTime().getTime();
    }

    /**
     * A null result means the transaction ended without a recorded end time, not that it is still
     * running.
     */
    public static Date getEndTimeOrNow(Transaction tx) {
        if (tx.getEndTime() != null)
            return tx.getEndTime();
        ProxyEventStatus status = tx.getStatus();
        if (status == ProxyEventStatus.COMPLETE || status == ProxyEventStatus.EXCEPTION || status == ProxyEventStatus.BLOCKED)
            return null;
        return new Date();
    }

    /**
     * Example: 50000 bytes over 250 ms gives 50000 * 1000 / 250 = 200000 bytes per second. A
     * missing duration returns null, and a zero or negative duration returns 0.
     */
    public static Long getTotalBytesPerSecond(Transaction tx, Long fallback) {
        Long duration = getTotalDuration(tx, null);
        if (duration == null)
            return null;
        long dur = duration.longValue();
        long size = tx.getTotalSize();
        if (dur > 0)
            return (size * 1000L) / dur;
        else
            return 0L;
    }

    public static Long getResponseBytesPerSecond(Transaction tx, Long fallback) {
        Long duration = getDownloadDuration(tx, null);
        if (duration == null)
            return null;
        long dur = duration.longValue();
        long size = tx.getTotalResponseSize();
        if (dur > 0)
            return (size * 1000L) / dur;
        else
            return 0L;
    }

    public static Long getRequestBytesPerSecond(Transaction tx, Long fallback) {
        Long duration = getRequestDuration(tx, null);
        if (duration == null)
            return null;
        long dur = duration.longValue();
        long size = tx.getTotalRequestSize();
        if (dur > 0)
            return (size * 1000L) / dur;
        else
            return 0L;
    }

    public static Long getWaitTime(Transaction tx, Long fallback) {
        if (tx.getRequestBeginTime() == null)
            return fallback;
        // The start time must be set whenever the request begin time is, since it is read here
        // without a check; the result can be negative if the phase durations exceed the gap.
        long wait = tx.getRequestBeginTime().getTime() - tx.getStartTime().getTime();
        if (tx.getDnsDuration() != null)
            wait -= tx.getDnsDuration();
        if (tx.getConnectDuration() != null)
            wait -= tx.getConnectDuration();
        if (tx.getSslDuration() != null)
            wait -= tx.getSslDuration();
        return wait;
    }
}
