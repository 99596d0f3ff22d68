/*
 * Holds the data one protobuf view is built from: descriptor set, registry, message type, decoded
 * messages, flags and any decoding exception. The static helpers, separately, derive timing and
 * throughput figures in milliseconds from a Transaction's timestamps. Most durations end at
 * getEffectiveEndTime, which uses the current time while a transaction is still running.
 * Throughput helpers divide sizes by those durations.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.xk72.charles.model.Transaction;
import com.app.protobuf.DescriptorFileSet;
import com.app.protobuf.ExtensionRegistryWrapper;
import com.app.proxy.ProxyEventStatus;

import java.util.Date;
import java.util.List;

public class ProtobufViewer {

	private DescriptorFileSet context;
	private ExtensionRegistryWrapper rootNode;
	private Descriptors.Descriptor descriptor;

	private boolean readOnly;
	/**
	 * When true, ProtobufTreeTableModel roots the tree at a list of all messages instead of the
	 * first one.
	 */
	private boolean complete;

	private List<Message> messages;
	private Exception exception;

	private ProtobufViewer(DescriptorFileSet context, ExtensionRegistryWrapper rootNode, Descriptors.Descriptor descriptor, boolean readOnly, boolean complete, List<Message> messages) {
		this(context, rootNode, descriptor, readOnly, complete, messages, null);
	}

	public ProtobufViewer(DescriptorFileSet context, ExtensionRegistryWrapper rootNode, Descriptors.Descriptor descriptor, boolean readOnly, boolean complete, List<Message> messages, Exception exception) {
		this.context = context;
		this.rootNode = rootNode;
		this.descriptor = descriptor;
		this.readOnly = readOnly;
		this.complete = complete;
		this.messages = messages;
		this.exception = exception;
	}

	public final DescriptorFileSet getContext() {
		return context;
	}

	public final List<Message> getMessages() {
		return messages;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final Message getFirstMessage() {
		if (messages.isEmpty()) {
			return null;
		}
		return messages.get(0);
	}

	public final Exception getException() {
		return exception;
	}

    public final ExtensionRegistryWrapper getRootNode() {
        return rootNode;
    }

    public final Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    public ProtobufViewer() {
    }

    /**
     * Wait time is subtracted from the span; for example start 1000, end 1500 and a wait of 100
     * give 400.
     */
    public static Long getTotalDuration(Transaction transaction, Long defaultValue) {
		Date endTimeFinal = getEffectiveEndTime(transaction);

		if (transaction.getStartTime() != null && endTimeFinal != null) {
			return endTimeFinal.getTime() - transaction.getStartTime().getTime() - getWaitDuration(transaction, 0L);
		} else {
			return defaultValue;
		}
	}

	public static Long getTimeToFirstByte(Transaction transaction, Long defaultValue) {
	    // Response begin minus request complete is preferred; without a request-complete time, the
	    // span is measured from the start, less the wait time.
	    if (transaction.getResponseBeginTime() != null && transaction.getRequestCompleteTime() != null) {
            return transaction.getResponseBeginTime().getTime() - transaction.getRequestCompleteTime().getTime();
        } else if (transaction.getResponseBeginTime() != null && transaction.getStartTime() != null) {
            return transaction.getResponseBeginTime().getTime() - transaction.getStartTime().getTime() - getWaitDuration(transaction, 0L);
        } else {
	        return defaultValue;
        }
	}

	public static Long getRequestDuration(Transaction transaction, Long defaultValue) {
		if (transaction.getRequestBeginTime() != null) {
			// A finished request uses its complete time; an unfinished one is measured up to the
			// effective end time.
			if (transaction.getRequestCompleteTime() != null) {
				return transaction.getRequestCompleteTime().getTime() - transaction.getRequestBeginTime().getTime();
			} else {
				Date endTimeFinal = getEffectiveEndTime(transaction);
				if (endTimeFinal == null) {
					return defaultValue;
				}
				return endTimeFinal.getTime() - transaction.getRequestBeginTime().getTime();
			}
		} else {
			return defaultValue;
		}
	}

	public static Long getResponseDuration(Transaction transaction, Long defaultValue) {
		Date endTimeFinal = getEffectiveEndTime(transaction);

		if (transaction.getResponseBeginTime() != null && endTimeFinal != null) {
			return endTimeFinal.getTime() - transaction.getResponseBeginTime().getTime();
		} else {
			return defaultValue;
		}
	}

	public static Date getEffectiveEndTime(Transaction transaction) {
		Date endTimeFinal;
		// With no recorded end, a finished status (COMPLETE, EXCEPTION or BLOCKED) gives null, and
		// any other status gives the current time, so in-progress durations keep growing.
		if (transaction.getEndTime() != null) {
			endTimeFinal = transaction.getEndTime();
		} else {
			ProxyEventStatus status = transaction.getStatus();
			if (status == ProxyEventStatus.COMPLETE
					|| status == ProxyEventStatus.EXCEPTION
					|| status == ProxyEventStatus.BLOCKED) {
				endTimeFinal = null;
			} else {
				endTimeFinal = new Date();
			}
		}
		return endTimeFinal;
	}

	/**
	 * Bytes per second is size times 1000 over duration in milliseconds; for example 5000 bytes in
	 * 250 ms gives 20000.
	 */
	public static Long getTotalBytesPerSecond(Transaction transaction, Long defaultValue) {
	    Long duration = getTotalDuration(transaction, null);
		if (duration == null) {
			return null;
		} else {
			long duration1 = duration;
			long totalSize = transaction.getTotalSize();
			// A zero or negative duration gives 0 instead of dividing by zero.
			if (duration1 > 0) {
				return (totalSize * 1000) / duration1;
			} else {
				return 0L;
			}
		}
	}

	/**
	 * Response size over response duration, with the same null and zero-duration handling as
	 * getTotalBytesPerSecond.
	 */
	public static Long getResponseBytesPerSecond(Transaction transaction, Long defaultValue) {
	    Long duration = getResponseDuration(transaction, null);
		if (duration == null) {
			return null;
		} else {
			long duration1 = duration;
			long totalSize = transaction.getTotalResponseSize();
			if (duration1 > 0) {
				return (totalSize * 1000) / duration1;
			} else {
				return 0L;
			}
		}
	}

	/**
	 * Request size over request duration; an unknown duration gives null.
	 */
	public static Long getRequestBytesPerSecond(Transaction transaction, Long defaultValue) {
	    Long duration = getRequestDuration(transaction, null);
		if (duration == null) {
			return null;
		} else {
			long duration1 = duration;
			long totalSize = transaction.getTotalRequestSize();
			if (duration1 > 0) {
				return  (totalSize * 1000) / duration1;
			} else {
				return 0L;
			}
		}
	}

	/**
	 * Time from start to request begin, less the DNS, connect and SSL durations; for example 250
	 * minus 50, 100 and 60 gives 40. A start time is required whenever a request-begin time is
	 * set.
	 */
	public static Long getWaitDuration(Transaction transaction, Long defaultValue) {
		if (transaction.getRequestBeginTime() != null) {
			long waitTime = transaction.getRequestBeginTime().getTime() - transaction.getStartTime().getTime();
			if (transaction.getDnsDuration() != null) {
				waitTime -= transaction.getDnsDuration();
			}
			if (transaction.getConnectDuration() != null) {
				waitTime -= transaction.getConnectDuration();
			}
			if (transaction.getSslDuration() != null) {
				waitTime -= transaction.getSslDuration();
			}
			return waitTime;
		} else {
			return defaultValue;
		}
	}

}
