/*
 * Shows a transaction's view in one scroll pane and builds that view off the calling thread.
 * displayTransaction stores a new DecodeTask as pendingLoad under lock, clears the pane and queues
 * the task on a single-thread load executor. At the same time, a DelayedLoadTask on a second
 * executor shows a progress bar if that load is still pending about a second later. showResult
 * installs a finished ViewResult and applies any search hit that selectHit parked while loading.
 * populate and clearTransaction save and restore each transaction's scroll position and tree
 * expansion in weak maps.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionAwareViewer;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEventStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.io.EOFException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractScrollPaneTransactionViewer extends FieldsProvider implements TransactionAwareViewer {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer");
	private final JScrollPane scrollPane;
	/**
	 * Weak keys let a saved position disappear once its transaction is no longer referenced
	 * elsewhere.
	 */
	private final Map<Transaction, Point> pointByTransaction = new WeakHashMap<Transaction, Point>();
	private TreeExpansionStore expansionStore;
	private final BaseFlag sizeFormatter = new NumberFormatter();
	/**
	 * The most recently scheduled DecodeTask, guarded by lock; DelayedLoadTask compares it by
	 * identity to tell whether its own load is still current.
	 */
	Runnable pendingLoad;
	final Object lock = new Object();
	/**
	 * False only until the constructor finishes, so a displayTransaction call made during
	 * construction builds the view synchronously on the calling thread.
	 */
	protected boolean initialized = false;
	/**
	 * Volatile because selectHit writes it under lock, while showResult reads and clears it
	 * without the lock.
	 */
	private volatile ModelNodeHit pendingHit;
	/**
	 * Each pool has at most one thread and an unbounded queue, so its tasks run one at a time in
	 * submission order; an idle thread ends after 60 seconds.
	 */
	private final ExecutorService
	loadExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()),
	indicatorExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Stops showLoading from rebuilding the indicator while it is already up; showResult clears
	 * it.
	 */
	private boolean loadingShown = false;

	public AbstractScrollPaneTransactionViewer() {
		super();
		this.scrollPane = new JScrollPane() {

			@Override
			public boolean isOptimizedDrawingEnabled() {
				return UIUtils.isVioletAqua() ? false : super.isOptimizedDrawingEnabled();
			}

		};
		UIUtils.removeBorder(this.scrollPane);
		this.initialized = true;
	}

	@Override
	protected void finalize() throws Throwable {
		this.indicatorExecutor.shutdown();
		this.loadExecutor.shutdown();
		super.finalize();
	}

	/**
	 * The viewport border follows the new view's own border, or becomes empty for non-Swing
	 * components, and scrolling returns to the top-left corner.
	 */
	private void setViewComponent(Component component) {
		this.scrollPane.setViewportView(component);
		Border b;
		if (component instanceof JComponent) {
			b = ((JComponent) component).getBorder();
			this.scrollPane.setViewportBorder(b);
		} else {
			b = BorderFactory.createEmptyBorder();
			this.scrollPane.setViewportBorder(b);
		}
		this.scrollPane.getViewport().setViewPosition(new Point(0, 0));
	}

	private void setRowHeader(Component component) {
		this.scrollPane.setRowHeaderView(component);
	}

	private void setColumnHeader(Component component) {
		this.scrollPane.setColumnHeaderView(component);
	}

	private void resetViewportPosition() {
		this.scrollPane.getViewport().setViewPosition(new Point(0, 0));
	}

	@Override
	public void reset() {
		this.scrollPane.setViewportView(null);
		this.scrollPane.setRowHeaderView(null);
	}

	@Override
	public void addMouseListener(MouseListener mouseListener) {
		this.scrollPane.addMouseListener(mouseListener);
	}

	@Override
	public JComponent getComponent() {
		return this.scrollPane;
	}

	@Override
	public final void displayTransaction(Transaction transaction, int selectedView) {
		if (this.initialized) {
			// Scheduling under lock keeps pendingLoad consistent with the tasks just queued; reset
			// removes the previous view before the new load starts.
			synchronized (this.lock) {
				DecodeTask decodeTask;
				decodeTask = new DecodeTask(this, transaction, selectedView);
				DelayedLoadTask delayedLoad;
				delayedLoad = new DelayedLoadTask(this, decodeTask);
				this.pendingLoad = decodeTask;
				this.reset();
				this.loadExecutor.execute(decodeTask);
				this.indicatorExecutor.execute(delayedLoad);
			}
		} else {
			this.showResult(transaction, this.createView(transaction, selectedView));
		}

	}

	@Override
	public final void selectHit(ModelNodeHit hit) {
		if (this.initialized) {
			synchronized (this.lock) {
				// While a load is pending, the hit is applied once the result is shown
				if (this.pendingLoad != null) {
					this.pendingHit = hit;
					return;
				}
			}
		}
		// With no pending load, or before initialization, the hit is applied at once.
		this.onSearchHit(hit);
	}

	protected void onSearchHit(ModelNodeHit hit) {

	}

	/**
	 * Any exception from buildView becomes an error view rather than escaping into the worker
	 * thread.
	 */
	ViewResult createView(Transaction transaction, int selectedView) {
		try {
			return this.buildView(transaction, selectedView);
		} catch (Exception e) {
			return this.createErrorView(transaction, selectedView, e);
		}
	}

	private void scheduleLoad(Transaction transaction, int selectedView) {
		synchronized (this.lock) {
			DecodeTask decodeTask;
			decodeTask = new DecodeTask(this, transaction, selectedView);
			DelayedLoadTask delayedLoad;
			delayedLoad = new DelayedLoadTask(this, decodeTask);
			this.pendingLoad = decodeTask;
			this.reset();
			this.loadExecutor.execute(decodeTask);
			this.indicatorExecutor.execute(delayedLoad);
		}
	}

	protected void showResult(Transaction transaction, ViewResult result) {
		this.loadingShown = false;
		if (result != null) {
			result.beforeShow();

			this.setViewComponent(result.getMainView());
			this.setRowHeader(result.getRowHeader());
			this.setColumnHeader(result.getColumnHeader());
			result.afterShow();

			// The parked hit is used only if its node is this same transaction object; otherwise
			// it stays parked for a later showResult.
			if (this.pendingHit != null && this.pendingHit.getNode() == transaction) {
				this.onSearchHit(this.pendingHit);
				this.pendingHit = null;
			}
		} else {
			// A null result leaves the pane empty.
			this.reset();
		}

	}

	protected final void showLoading() {
		if (!this.loadingShown) {
			this.loadingShown = true;
			JPanel loadingPane;
			loadingPane = new JPanel(new MigLayout("wrap,align center", "[]"));
			loadingPane.setBackground(Color.white);
			JProgressBar progressBar;
			progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			loadingPane.add(progressBar);
			this.setViewComponent(loadingPane);
			this.setRowHeader(null);
			this.setColumnHeader(null);
		}
	}

	protected abstract ViewResult buildView(Transaction transaction, int selectedView);

	/**
	 * An EOFException with fewer bytes received than the response Content-Length is treated as a
	 * truncated body. While a body is still arriving it reports progress; otherwise it reports
	 * incomplete data. With no response header, size stays 0, so the truncated-data messages need
	 * a header. Every other failure is logged and shown as a parse error.
	 */
	protected ViewResult createErrorView(Transaction transaction, int selectedView, Throwable t) {
		long size, bytesReceived;
		size = 0;
		if (transaction.getResponseHeader() != null) {
			size = transaction.getResponseHeader().getLongField("Content-Length");
		}
		bytesReceived = transaction.getResponseSize();
		if (t instanceof EOFException && bytesReceived < size) {
			if (transaction.getStatus() == ProxyEventStatus.RECEIVING_REQUEST_BODY || transaction.getStatus() == ProxyEventStatus.RECEIVING_RESPONSE_BODY) {
				return createLabelResult((new StringBuilder()).append("Please wait\u2026 Downloaded ").append(this.sizeFormatter.formatSize(bytesReceived)).append(" of ").append(this.sizeFormatter.formatSize(size)).append(".").toString());
			}
			return createLabelResult((new StringBuilder()).append("Data is incomplete (").append(this.sizeFormatter.formatSize(bytesReceived)).append(" of ").append(this.sizeFormatter.formatSize(size)).append("). Please check the recording limits in the Recording Settings.").toString());
		}
		logger.log(Level.WARNING, t.toString(), t);
		return createLabelResult((new StringBuilder()).append("Failed to parse data (").append(t).append(")").toString());
	}

	protected static ViewResult createLabelResult(String label) {
		return new ViewResult(new JLabel(label));
	}

	@Override
	public final void clearTransaction(Transaction transaction) {
		// Restores what populate saved for this transaction; expansion is restored only when a
		// store exists and the current view is a JTreeTable.
		Point viewPosition;
		if ((viewPosition = this.pointByTransaction.get(transaction)) != null) {
			final JViewport viewport;
			if ((viewport = this.scrollPane.getViewport()) != null) {
				viewport.setViewPosition(viewPosition);
				Component comp;
				if ((comp = viewport.getView()) != null && comp instanceof JTreeTable && this.expansionStore != null) {
					JTreeTable treeTable;
					treeTable = (JTreeTable) comp;
					this.expansionStore.restoreExpansion(transaction, treeTable);
				}
			}
		}
	}

	@Override
	public final void populate(Transaction transaction) {
		// Records the current scroll position and, for a JTreeTable view, its row expansion; the
		// expansion store is created on first use.
		if (this.scrollPane.getViewport() != null) {
			Point viewPosition;
			viewPosition = this.scrollPane.getViewport().getViewPosition();
			this.pointByTransaction.put(transaction, viewPosition);
			Component comp;
			if ((comp = this.scrollPane.getViewport().getView()) != null && comp instanceof JTreeTable) {
				if (this.expansionStore == null) {
					this.expansionStore = new TreeExpansionStore();
				}
				JTreeTable treeTable;
				treeTable = (JTreeTable) comp;
				this.expansionStore.saveExpansion(transaction, treeTable);
			}
		}
	}
}
