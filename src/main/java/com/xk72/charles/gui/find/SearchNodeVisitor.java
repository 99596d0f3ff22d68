/*
 * Walks a model tree and, for each transaction it reaches, queues an asynchronous search task on
 * the shared search executor. A transaction is reached either directly or as the source of a
 * SourceAware node. An optional URL pattern filters transactions first. Once the callback reports
 * cancellation, no new tasks are queued, but tasks already queued are not touched here.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.SourceAware;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchNodeVisitor extends NodeVisitor {
    // Restricts the search to transactions whose URL matches; null searches every transaction
    private final Matcher urlMatcher;
    final Pattern pattern;
    final int flags;
    final SearchCallback callback;


    public SearchNodeVisitor(String res, Pattern pattern, int flags, SearchCallback callback) {
        // Parses the URL into a Location and turns it into a pattern. The matcher starts on empty
        // input and is reset to each transaction's canonical URL.
        this.urlMatcher = res == null ? null : LocationMatcher.toPattern(Location.parseURL(res)).matcher("");
        this.pattern = pattern;
        this.flags = flags;
        this.callback = callback;
    }

    public final void accept(ModelNode node) {
        visit(node);
    }

    private void matchTransaction(Transaction tx, ModelNode selectedNode) {
        if (callback.isCancelled()) {
            return;
        }

        if (urlMatcher != null) {
            String asc = tx.toLocation().toCanoncialString();
            if (!urlMatcher.reset(asc).matches()) {
                return;
            }
        }

        // Called for each transaction that passes the filter, just before its task is queued.
        callback.prepareResults();

        // Runs asynchronously; the task reads pattern, flags and callback through this visitor.
        SearchTask.SEARCH_EXECUTOR.execute(
                new TransactionSearchTask(
                        this, tx, selectedNode));

    }

    @Override
    protected final void visitNode(ModelNode selectedNode) {
        if (selectedNode instanceof Transaction) {
            Transaction tx = (Transaction) selectedNode;
            matchTransaction(tx, selectedNode);
        } else if (selectedNode instanceof SourceAware) {
            SourceAware sourceAware = (SourceAware) selectedNode;
            Transaction source = sourceAware.getSource();
            // A SourceAware node is searched through its source transaction but passed along as
            // the selected node itself.
            matchTransaction(source, selectedNode);
        }
    }
}
