/*
 * Keeps a bottom-aligned tabbed pane of transaction viewers in step with one side of a
 * transaction. setTransaction first releases the current viewer, then updateViewers decides which
 * viewers fit and rearranges the tabs, and showViewer loads the viewer of the selected tab. A
 * viewer qualifies by a content type stored on the transaction, then by the mapped configuration,
 * then by its own acceptsTransaction check. currentViewer, loadedViewers and viewerConfigs carry
 * state between these calls, so the release must come before the rebuild and the rebuild before
 * the load.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.ConfigChangeListener;
import com.xk72.charles.gui.transaction.viewers.Refreshable;
import com.xk72.charles.gui.transaction.viewers.TransactionAwareViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.ViewerStateListener;
import com.xk72.charles.lib.AuthorizationUtils.Authorization;
import com.xk72.charles.lib.AuthorizationUtils.BasicAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.Challenge;
import com.xk72.charles.lib.AuthorizationUtils.GenericAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.GenericChallenge;
import com.xk72.charles.lib.AuthorizationUtils.NameValue;
import com.xk72.charles.lib.AuthorizationUtils.UnsupportedAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.UnsupportedChallenge;
import com.xk72.charles.lib.BNFParser;
import com.xk72.charles.lib.BNFParser.BNFParseException;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.renleto.util.Strings;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class ValueFormatter implements Refreshable {

	JTabbedPane tabbedPane;

	private List<TransactionViewer> viewers;
	/**
	 * Maps each viewer shown for the current transaction to the content-type config it matched, or
	 * to null when it was accepted on its own check; the key order follows the viewers list.
	 */
	Map<TransactionViewer,ViewerContentTypeConfig> viewerConfigs;
	Transaction transaction;
	int viewSide;
	boolean updating;
	/**
	 * Set once a rebuild had to pick a tab itself; only that assignment touches it here, so it
	 * stays true for every later rebuild.
	 */
	boolean fallbackSelected;

	private int defaultTabIndex;

	/**
	 * Viewers that have displayed the current transaction, so switching back to one does not
	 * redisplay it unless reloadOnChange is set.
	 */
	private List<TransactionViewer> loadedViewers = new ArrayList<TransactionViewer>();

	private TransactionViewer currentViewer;

	private boolean reloadOnChange;

	/**
	 * Sorted copy of viewers; the fallback tab choice scans it from the end.
	 */
	List<TransactionViewer> tabOrder = new ArrayList<TransactionViewer>();

	public ValueFormatter(List<TransactionViewer> viewers, boolean reloadOnChange) {
		this.viewers = viewers;
		this.reloadOnChange = reloadOnChange;

		// Empty until the first rebuild, so showHit finds no candidate before then.
		viewerConfigs = Collections.emptyMap();

		tabOrder.addAll(viewers);
		Collections.sort(tabOrder, new ViewerIndexComparator());

		tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
		UIUtils.setAttachedTabStyle(tabbedPane);
		tabbedPane.addChangeListener(new TabChangeListener(this));

		TransactionViewerContentTypeManager.getMappingConfiguration().addPropertyChangeListener("configuration", new TabPropertyChangeListener(this));
	}

	/**
	 * Moves the viewer to just after the last later entry that is in viewerConfigs; e.g. order
	 * [A,B,C,D] with only C in the map and viewer A gives [A,B,C,A,D], then removing index 0 gives
	 * [B,C,A,D].
	 */
	private void reorderTab(TransactionViewer viewer) {
		int idx = tabOrder.indexOf(viewer);
		if (idx == -1) return;

		for (int ridx = tabOrder.size() - 1; ridx > idx; ridx--) {
			TransactionViewer v = tabOrder.get(ridx);
			if (viewerConfigs.containsKey(v)) {
				// The insert lands after idx, so removing idx afterwards still drops the original
				// entry.
				tabOrder.add(ridx + 1, viewer);
				tabOrder.remove(idx);
				return;
			}
		}
	}

	public final JComponent getComponent() {
		return tabbedPane;
	}

	public final void addMouseListener(MouseListener listener) {
		for (int i = 0; i < viewers.size(); i++) {
			TransactionViewer viewer = viewers.get(i);
			viewer.addMouseListener(listener);
		}
	}

	public final void setTransaction(Transaction transaction, int side) {
		// A forced release fails only when the current viewer refuses deactivation; the exception
		// leaves the transaction and side unchanged.
		if (!releaseCurrentViewer(true)) throw new ViewChangeFailedException();

		this.transaction = transaction;
		this.viewSide = side;

		updateViewers(transaction, side);

		showViewer(transaction, side);
	}

	// returns true if the viewer was released, and false if the viewer could not be released
	boolean releaseCurrentViewer(boolean force) {
		// Every viewer loaded for the outgoing transaction that is transaction-aware gets populate
		// before the list is cleared, pairing with clearTransaction in showViewer.
		for (int i = 0, l = loadedViewers.size(); i < l; i++) {
			TransactionViewer tv = loadedViewers.get(i);
			if (tv instanceof TransactionAwareViewer) {
				((TransactionAwareViewer)tv).populate(transaction);
			}
		}

		loadedViewers.clear();

		if (currentViewer != null) {
			// With force, setActive(false) is asked and a false answer aborts; without force,
			// setActive(true) is called and its answer is ignored.
			if (!currentViewer.setActive(!force) && force) {
				return false;
			}
			if (currentViewer instanceof ViewerStateListener) {
				((ViewerStateListener)currentViewer).detach();
			}
			currentViewer = null;
		}

		return true;
	}

	public final void showHit(ModelNodeHit hit) {
		TransactionViewer viewer = null;
		int idx = Integer.MIN_VALUE;

		//take the candidate with the highest index
		for (TransactionViewer v : viewerConfigs.keySet()) {
			// Viewers with a null index are skipped, and a tie keeps the viewer met first in
			// viewerConfigs order.
			Integer i = v.getHitIndex(hit);
			if (i != null && i > idx) {
				viewer = v;
				idx = i;
			}
		}

		if (viewer != null) {
			selectViewer(viewer);
			viewer.selectHit(hit);
		}
	}

	public final void reset() {
		releaseCurrentViewer(false);

		for (int i = 0; i < viewers.size(); i++) {
			TransactionViewer viewer = viewers.get(i);
			viewer.reset();
		}
	}

	private void addTab(TransactionViewer viewer) {
		if (hasTab(viewer)) {
			tabbedPane.remove(viewer.getComponent());
		}

		JComponent c = viewer.getComponent();

		tabbedPane.add(viewer.getTitle(), c);
	}

	private void insertTab(TransactionViewer viewer, int idx) {
		int vidx = tabbedPane.indexOfComponent(viewer.getComponent());

		// Already at that position, so the tab is left alone to avoid a remove and re-add.
		if (vidx == idx) return;

		if (vidx >= 0) {
			tabbedPane.remove(viewer.getComponent());
		}
		tabbedPane.add(viewer.getComponent(), viewer.getTitle(), idx);
	}

	private boolean hasTab(TransactionViewer viewer) {

		// Membership is judged by the viewer's component, not by its title.
		if (tabbedPane.indexOfComponent(viewer.getComponent()) != -1) return true;

		return false;
	}

	private void removeTab(TransactionViewer viewer) {
		tabbedPane.remove(viewer.getComponent());
		viewer.reset();
	}

	void selectViewer(TransactionViewer viewer) {
		tabbedPane.setSelectedComponent(viewer.getComponent());
	}

	private TransactionViewer getSelectedViewer() {
		Component c = tabbedPane.getSelectedComponent();
		for (int i = 0; i < viewers.size(); i++) {
			TransactionViewer viewer = viewers.get(i);
			if (viewer.getComponent() == c) return viewer;
		}
		return null;
	}

	private void updateViewers(Transaction transaction, int viewSide) {
		synchronized (tabbedPane) {
			// The flag stays raised while tabs are inserted, removed and selected, and drops only
			// after the selection is made.
			updating = true;

			TransactionViewer selectedViewer = getSelectedViewer();

			Map<TransactionViewer,ViewerContentTypeConfig> available = new LinkedHashMap<TransactionViewer,ViewerContentTypeConfig>();
			List<TransactionViewer> unavailable = new ArrayList<TransactionViewer>();

			//content types in this order:
			//1. explicitly set on the transaction
			//2. mapping configuration
			//3. all other content types
			ViewerContentTypeConfig viewerContentTypeConfig = getContentTypeConfig(transaction, viewSide);

			TransactionViewerContentTypeManager contentTypeManager = new TransactionViewerContentTypeManager();
			ViewerContentTypeConfig mappedContentTypeConfig = contentTypeManager.getConfigFor(transaction, viewSide);

			for (int i = 0; i < viewers.size(); i++) {
				TransactionViewer viewer = viewers.get(i);
				ViewerContentType contentType = viewer.getContentType();
				// The first match wins, so each viewer enters available once, with the
				// transaction's own config taking precedence over the mapped one.
				if (contentType != null && matchesContentType(contentType, viewerContentTypeConfig)) {
					available.put(viewer, viewerContentTypeConfig);
				} else if (contentType != null && matchesContentType(contentType, mappedContentTypeConfig)) {
					available.put(viewer, mappedContentTypeConfig);
				} else if (viewer.acceptsTransaction(transaction, viewSide)) {
					available.put(viewer, null);
				} else {
					// A selected viewer that no longer fits cannot stay selected, which forces the
					// fallback choice below.
					if (viewer == selectedViewer) {
						selectedViewer = null;
					}
					unavailable.add(viewer);
				}
			}

			// Places available viewers at positions 0, 1, …; e.g. tabs [X,Y] with available [Y,Z]
			// become [Y,X], then [Y,Z,X], and X is dropped below if unavailable.
			int idx = 0;
			for (TransactionViewer viewer : available.keySet()) {
				if (idx < tabbedPane.getTabCount()) {
					insertTab(viewer, idx);
				} else {
					addTab(viewer);
				}

				idx++;
			}

			for (TransactionViewer viewer : unavailable) {
				removeTab(viewer);
			}

			//choose a tab to select
			if (selectedViewer == null || fallbackSelected) {
				fallbackSelected = true;
				TransactionViewer candidateViewer = null;

				// choose the last available viewer in tab order
				for (int idx2 = tabOrder.size() - 1; idx2 >= 0; idx2--) {
					TransactionViewer viewer = tabOrder.get(idx2);
					if (available.containsKey(viewer)) {
						candidateViewer = viewer;
						break;
					}
				}

				// fall back to the viewer at the default tab index
				if (candidateViewer == null) {
					// With defaultTabIndex 0 this is the first viewer; it is used only if that
					// viewer kept a tab.
					candidateViewer = viewers.get(getDefaultTabIndex());
					if (!hasTab(candidateViewer)) {
						candidateViewer = selectedViewer; // may be null
					}
				}

				if (candidateViewer != null) {
					selectViewer(candidateViewer);
				}
			} else {
				selectViewer(selectedViewer);
			}

			updating = false;
			// Swapped in only after the rebuild, so showHit and showViewer read the configs that
			// match the tabs now shown.
			this.viewerConfigs = available;
		}
	}

	private static boolean matchesContentType(ViewerContentType contentType, ViewerContentTypeConfig config) {
		return (contentType != null && config != null && contentType == config.getType());
	}

	private static ViewerContentTypeConfig getContentTypeConfig(Transaction transaction, int side) {
		// Bit 1 of side selects the request property, so sides 1 and 3 read the request config
		// while 0 and 2 read the response config.
		if ((side & 1) != 0) {
			return (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
		} else {
			return (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
		}
	}

	TransactionViewer showViewer(Transaction transaction, int viewSide) {
		// make sure the selected viewer is loaded and ready to go
		TransactionViewer selectedViewer = getSelectedViewer();

		// Nothing to load when the selection has not moved away from the active viewer.
		if (selectedViewer == currentViewer) return selectedViewer;

		if (selectedViewer != null) {
			if (currentViewer != null) {
				// The outgoing viewer refused deactivation, so it stays current and the new
				// selection is not loaded.
				if (!currentViewer.setActive(false)) return currentViewer;

				if (currentViewer instanceof ViewerStateListener) {
					((ViewerStateListener) currentViewer).detach();
				}

				// With reloadOnChange the tabs are rebuilt first, which may change the selection
				// that gets loaded.
				if (reloadOnChange) {
					updateViewers(transaction, viewSide);
					selectedViewer = getSelectedViewer();
				}
			}

			// The config passed on is null for a viewer accepted by its own check.
			if (reloadOnChange || !loadedViewers.contains(selectedViewer)) {
				ViewerContentTypeConfig cCfg = viewerConfigs.get(selectedViewer);

				if (selectedViewer instanceof ConfigChangeListener) {
					((ConfigChangeListener) selectedViewer).onConfigChanged(cCfg);
				}

				// The transaction is locked while it is displayed, so the display does not overlap
				// other code locking the same transaction.
				synchronized (transaction) {
					selectedViewer.displayTransaction(transaction, viewSide);
				}

				if (selectedViewer instanceof TransactionAwareViewer) {
					((TransactionAwareViewer)selectedViewer).clearTransaction(transaction);
				}

				if (!loadedViewers.contains(selectedViewer)) {
					loadedViewers.add(selectedViewer);
				}
			}

			currentViewer = selectedViewer;

			if (currentViewer instanceof ViewerStateListener) {
				((ViewerStateListener) currentViewer).attach(this);
			}

			return selectedViewer;
		} else {
			return null;
		}
	}

	@Override
	public final void refresh() {
		// Tabs are rebuilt only when the current viewer agrees to deactivate; no viewer is loaded
		// here.
		if (currentViewer != null && currentViewer.setActive(false)) {
			if (reloadOnChange) {
				updateViewers(transaction, viewSide);
			}
		}
	}

	public final boolean canReleaseViewer() {
		// With no current viewer there is nothing to hold back a release.
		if (currentViewer != null) return currentViewer.setActive(false);

		return true;
	}

	private int getDefaultTabIndex() {
		return defaultTabIndex;
	}

	public final void setDefaultTabIndex(int defaultTabIndex) {
		this.defaultTabIndex = defaultTabIndex;
	}

	/**
	 * Leaves viewers, tabbedPane and viewerConfigs null and registers no listeners.
	 */
	public ValueFormatter() {
	}
}
