/*
 * Holds captured transactions as a tree under the session node. Each transaction is filed under a
 * Host child, keyed by Host.formatUrl, and then under a chain of Path nodes built from its path
 * segments. A host-name map and a URL-to-transaction map of weak references sit beside the tree.
 * Both maps are transient and rebuilt on deserialization, with hosts re-indexed from the children.
 * addTransaction indexes the transaction by URL, links it to the transaction named in its Referer
 * header, may undo that link for HTML responses, then files it in the tree and marks the session
 * dirty.
 */
package com.xk72.charles.model;

import com.xk72.charles.lib.BodyDecoder;
import com.xk72.net.Location;
import com.xk72.proxy.http2.Http2Fields;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class Session extends ModelNode {
	private static final long serialVersionUID = -3104330699800632259L;

	private long whenCreated;

	/**
	 * Volatile so that a value written by one thread is seen by others calling isDirty; being
	 * transient, it reads back false after deserialization.
	 */
	private transient volatile boolean dirty;

	/**
	 * Weak references let an indexed transaction be collected; its entry then yields null, and
	 * findReferer treats it as absent.
	 */
	private transient Map<String, WeakReference<Transaction>> transactionsByUrl;
	/**
	 * Guarded by synchronizing on the map itself; keys are Host.formatUrl strings.
	 */
	private transient Map<String, Host> hostsByName;

	public Session() {
		super();
		whenCreated = System.currentTimeMillis();
		initMaps();
	}

	private void initMaps() { // for initial construction, and on deserialization
		hostsByName         = new HashMap<String, Host>();
		transactionsByUrl = new ConcurrentHashMap<String, WeakReference<Transaction>>();
	}

	/**
	 * initMaps must run after defaultReadObject because the transient maps come back null; only
	 * hosts are re-indexed, so transactions restored here cannot be found as referers.
	 */
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		input.defaultReadObject();
		initMaps();
		if (children != null) {
			for (ModelNode child : children)
				if (child instanceof Host) {
					Host host = (Host) child;
					hostsByName.put(Host.formatUrl(host), host);
				}
		}
	}

	@Override
	public void clear() {
		synchronized(hostsByName) {
			hostsByName.clear();
		}
		super.clear();
		// Emptying the URL index means later transactions will not link to the transactions that
		// were just cleared.
		synchronized(transactionsByUrl) {
			transactionsByUrl.clear();
		}
		setDirty(true);
	}

	@Override
	public String toString() {
		return "Session"; // NON-NLS
	}

	@Override
	public boolean removeChild(ModelNode child) {
		// Dropping the index entry stops makePathFor from reusing the removed Host; a later
		// transaction with that key creates a new one.
		if (child instanceof Host) {
			String hostKey = Host.formatUrl((Host) child);
			synchronized(hostsByName) {
				hostsByName.remove(hostKey);
			}
		}
		return super.removeChild(child);
	}

	public void addTransaction(Transaction tx) {
		Transaction referer;
		
		// Because tx is indexed first, a Referer equal to its own URL would find tx itself, which
		// findReferer discards.
		addAsReferer(tx);
		if ((referer = findReferer(tx)) != null)
			addToReferer(tx, referer);
		// For a text/html response this looks up the same referer again and removes the link just
		// made, so the page is filed only under its path.
		maybeRemoveFromReferer(tx);
		addToModel(tx);
	}
	
	public void addEditableTransaction(EditableTransaction tx) {
		// Editable transactions go under the path of their source transaction and skip referer
		// indexing.
		Path path = makePathFor(tx.getSource());
		path.addChild(tx);
		setDirty(true);
	}
	
	public void addSession(Session session) {
		moveTransactions(session.getChildren());
	}
	
	private void moveTransactions(List<ModelNode> nodes) {
		// Iterates over a copy because node.remove() changes the list being walked;
		// non-transaction nodes are descended into rather than moved.
		List<ModelNode> copy = new ArrayList<ModelNode>(nodes);
		for (ModelNode node : copy) {
			if (node instanceof Transaction) {
				node.remove();
				addTransaction((Transaction) node);
			} else {
				moveTransactions(node.getChildren());
			}
		}
	}

	/**
	 * Only HTTP transactions are indexed; a URL that UrlFormatter rejects is skipped quietly and
	 * just cannot become a referer.
	 */
	void addAsReferer(Transaction tx) {
		if (!tx.isHttp())
			return;
		try {
			String urlKey = UrlFormatter.formatTransactionUrl(tx);
			WeakReference<Transaction> weakReferent = new WeakReference<Transaction>(tx);
			transactionsByUrl.put(urlKey, weakReferent);
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	void addToReferer(Transaction tx, Transaction referer) {
		if (referer != null) {
			referer.addReferee(tx);
			setDirty(true);
		}				
	}

	/**
	 * The Referer URL is rebuilt through UrlFormatter.buildUrl from its parts, and getFile keeps
	 * any query string; malformed or rejected values give null.
	 */
	Transaction findReferer(Transaction tx) {
		if (tx.getRequestHeader() != null) {
			String refererVal = tx.getRequestHeader().get("Referer"); // NON-NLS
			if (refererVal != null) {
				try {
					URL refererUrl = new URL(refererVal);
					String urlKey = UrlFormatter.buildUrl(refererUrl.getProtocol(), refererUrl.getHost(), refererUrl.getPort(), refererUrl.getFile());
					WeakReference<Transaction> weakReferer;
					Transaction referer = (weakReferer = transactionsByUrl.get(urlKey)) == null ? null : weakReferer.get();
					if (referer == tx)
						referer = null;
					return referer;
				} catch (MalformedURLException e) {
					// ignore
				} catch (IllegalArgumentException e) {
					// ignore
				}
			}
		}
		return null;
	}

	void maybeRemoveFromReferer(Transaction tx) {
		if (tx.getResponseHeader() != null) {
			String contentType = BodyDecoder.getMimeType(tx.getResponseHeader());
			if (contentType != null && contentType.equals("text/html")) {
				Transaction referer = findReferer(tx);
				if (referer != null) {
					referer.removeReferee(tx);
				}
			}
		}
	}

	protected Path makePathFor(Transaction tx) {
		String hostKey, path;
		Host host;
		boolean hostCreated;
		
		hostKey = Host.formatUrl(tx);
		path = tx.getPath();
		// Lookup and insert share one lock, so two threads cannot create two Hosts for one key;
		// addChild runs after the lock is released, and only in the thread that created the host.
		synchronized(hostsByName) {
			if ((host = hostsByName.get(hostKey)) == null) {
				hostCreated = true;
				host = new Host();
				host.setProtocol(tx.getProtocol());
				host.setHostName(tx.getHost());
				host.setPort(tx.getPort());
				host.setActualPort(tx.getActualPort());
				host.setTunnel(tx.getTunnel());
				hostsByName.put(hostKey, host);
			} else {
				hostCreated = false;
			}
		}
		if (hostCreated) {
			addChild(host);
		}
		// The HTTP/2 flag is only ever raised, never cleared: any transaction with ALPN "h2" or
		// HTTP/2 request fields marks its host.
		if (!Boolean.TRUE.equals(host.getHttp2()) && ("h2".equals(tx.getAlpnProtocol()) || (tx.getRequestHeader() instanceof Http2Fields))) {
			host.setHttp2(Boolean.TRUE);
		}
		return resolvePath(host, path);
	}
	
	private static Path resolvePath(Path containerPath, String childPathString) {
		// Example: "/a/b/index.html" becomes the tokens a, b and index.htmlEND, and the last is
		// skipped, giving Path a/b. "/a/b/" gives a, b, END and also yields a/b. "/" yields the
		// container itself, and empty segments from "//" are skipped.
		StringTokenizer st = new StringTokenizer(childPathString + "END", "/"); // NON-NLS - the final token is the file name, never a path
		Path path = containerPath;
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (!st.hasMoreTokens())
				break;
			Path childPath = path.getOrConstructPathByName(name);
			path = childPath;
		}
		return path;
	}

	protected void addToModel(Transaction tx) {
		Path path = makePathFor(tx);
		path.addChild(tx);
		setDirty(true);
	}

	public long getWhenCreated() {
		return whenCreated;
	}

	public void setWhenCreated(long whenCreated) {
		this.whenCreated = whenCreated;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public Location toLocation() {
		return null;
	}

}
