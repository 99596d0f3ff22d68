/*
 * Wraps a Transaction as a model node whose content can be edited, while the transaction it came
 * from is kept as the source. The size, duration and time-range metrics are read from the edited
 * transaction. Start time, end time and location come from the source. setTransaction and
 * readObject keep the edited transaction's parent pointing at this node.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

public class EditableTransaction extends ModelNode implements TransactionMetrics, SourceAware
{

	@Override
	public Date getEarliestStartTime() {
		return getTransaction().getEarliestStartTime();
	}

	@Override
	public Date getLatestTime() {
		return getTransaction().getLatestTime();
	}

	@Override
	public long getTotalRequestSize() {
		return getTransaction().getTotalRequestSize();
	}

	@Override
	public long getTotalResponseSize() {
		return getTransaction().getTotalResponseSize();
	}

	@Override
	public long getTotalSize() {
		return getTransaction().getTotalSize();
	}

	@Override
	public long getDuration() {
		return getTransaction().getDuration();
	}

	private static final long serialVersionUID = 1L;

	/**
	 * source is the transaction this node was built from; transaction is the one whose metrics and
	 * text this node reports.
	 */
	private Transaction source;
	private Transaction transaction;

	/**
	 * With this constructor both fields start null, so the metric getters and the time and
	 * location calls fail until setTransaction and setSource are used.
	 */
	public EditableTransaction() {
	}

	/**
	 * The argument becomes the source, and the result of its clone() becomes the edited
	 * transaction.
	 */
	public EditableTransaction(Transaction transaction) {
		this.source = transaction;
		setTransaction((Transaction) transaction.clone());
	}
	
	/**
	 * After default deserialisation the edited transaction's parent field is pointed back at this
	 * node; a null transaction is skipped.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (transaction != null) {
			transaction.parent = this;
		}
	}

	@Override
	public Transaction getSource() {
		return source;
	}

	public void setSource(Transaction source) {
		this.source = source;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * The old transaction loses its parent before being replaced. The new one is first set to a
	 * null parent, then to this node, so any earlier parent is dropped before the new link is
	 * made.
	 */
	public void setTransaction(Transaction transaction) {
		if (this.transaction != null)
			this.transaction.setParent(null);
		this.transaction = transaction;
		if (transaction != null) {
			transaction.setParent(null);
			transaction.setParent(this);
		}
	}

	/**
	 * End and start times come from the source, not the edited copy, unlike getEarliestStartTime
	 * and getLatestTime above.
	 */
	public Date getEndTime()
	{
		return source.getEndTime();
	}

	public Date getStartTime()
	{
		return source.getStartTime();
	}

	/**
	 * Returns null when no edited transaction is set.
	 */
	public String toString() {
		if (transaction != null) {
			return transaction.toString();
		} else {
			return null;
		}
	}
	
	public Location toLocation() {
		return getSource().toLocation();
	}

}
