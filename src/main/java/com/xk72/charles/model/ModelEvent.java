package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change in the model tree. The source is the node that raised the event; the subject is the
 * node the change is about (a child added or removed, a referee), or the source itself.
 */
public class ModelEvent extends EventObject {

	private final ModelNode subject;
	private final boolean referee;

	/**
	 * For a change to the node itself: source and subject are the same node, and isReferee is
	 * false.
	 */
	public ModelEvent(ModelNode source) {
		this(source, source, false);
	}

	/**
	 * The subject is another node, such as a child added or removed; isReferee is false.
	 */
	public ModelEvent(ModelNode source, ModelNode subject) {
		this(source, subject, false);
	}

	public ModelEvent(ModelNode source, ModelNode subject, boolean referee) {
		super(source);
		this.subject = subject;
		this.referee = referee;
	}

	public ModelNode getSubject() {
		return subject;
	}

	/**
	 * True when the subject was added to or removed from the source's referees.
	 */
	public boolean isReferee() {
		return referee;
	}
}
