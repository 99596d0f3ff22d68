/*
 * Waits until about one second after its creation. If its load task is still the viewer's pending
 * load, it queues a LoadingIndicatorTask on the Swing event thread, so short loads never flash a
 * progress bar.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import javax.swing.SwingUtilities;

final class DelayedLoadTask implements Runnable {
	final AbstractScrollPaneTransactionViewer viewer;

	DelayedLoadTask(AbstractScrollPaneTransactionViewer viewer, Runnable loadTask) {
		super();
		this.viewer = viewer;
		this.loadTask = loadTask;
		// The deadline is fixed at construction, so time spent queued behind earlier indicator
		// tasks counts toward the second.
		this.deadline = System.currentTimeMillis() + 1000L;
	}

	private void waitUntilDeadline() {
		try {
			long now;
			now = this.deadline - System.currentTimeMillis();
			// Loops because sleep can wake early; an interrupt ends the wait at once.
			while (now > 0) {
				Thread.sleep(now);
				now = this.deadline - System.currentTimeMillis();
			}
		} catch (InterruptedException ignored) {
			return;
		}
	}

	// Shows the loading indicator only if the load is still pending after the deadline
	@Override
	public final void run() {
		// Checking before sleeping skips the wait for a load that is already superseded; the check
		// after sleeping catches a newer load scheduled during the wait.
		synchronized (this.viewer.lock) {
			if (this.viewer.pendingLoad != this.loadTask) {
				return;
			}
		}
		this.waitUntilDeadline();
		synchronized (this.viewer.lock) {
			if (this.viewer.pendingLoad != this.loadTask) {
				return;
			}
			SwingUtilities.invokeLater(new LoadingIndicatorTask(this));
		}
	}

	private final long deadline;

	private Runnable loadTask;

}
