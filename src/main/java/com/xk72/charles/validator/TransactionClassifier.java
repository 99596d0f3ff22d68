/*
 * Sorts captured transactions into HTML, feed and CSS groups for validation, walking the given
 * nodes through the visitor. A wrapper from an earlier validation is classified by its source
 * transaction. Only complete, error-free responses that have headers and a body qualify. The three
 * checks are separate, so one transaction can land in more than one group.
 */
package com.xk72.charles.validator;

import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEventStatus;

final class TransactionClassifier extends NodeVisitor {
    private final UniqueTransactionResponseList htmlTransactions;
    private final UniqueTransactionResponseList feedTransactions;
    private final UniqueTransactionResponseList cssTransactions;

    /**
     * Constructor for the TransactionClassifier object
     */
    TransactionClassifier() {
        htmlTransactions = new UniqueTransactionResponseList();
        feedTransactions = new UniqueTransactionResponseList();
        cssTransactions = new UniqueTransactionResponseList();
    }

    public final void addNodes(ModelNode[] nodes) {
        visitAll(nodes);
    }

    @Override
    protected final void visitNode(ModelNode modelNode) {
        // Nodes of any other type are ignored.
        if (modelNode instanceof Transaction) {
            classify((Transaction) modelNode);
        } else if (modelNode instanceof ValidatorTransaction) {
            classify(((ValidatorTransaction) modelNode).getSource());
        }
    }

    private void classify(Transaction transaction) {
        // A response qualifies only when it has headers and a body, finished as COMPLETE and has
        // no exception. A 3xx redirect also needs a non-empty decoded body; for example, a 302
        // with a 0-byte body is dropped.
        if (transaction.getResponseHeader() != null &&
                transaction.hasResponseBody() &&
                transaction.getStatus() == ProxyEventStatus.COMPLETE &&
                transaction.getException() == null &&
                (transaction.getResponseStatus() / 100 != 3 || transaction.getDecodedResponseSize() > 0)) {
            String mimeType = BodyDecoder.getMimeType(transaction.getResponseHeader());
            if ("text/html".equals(mimeType) || "application/xhtml+xml".equals(mimeType)) {
                htmlTransactions.add(transaction);
            }
            // This check is not exclusive with the HTML one: any MIME type that BodyDecoder counts
            // as XML also lands here.
            if ("application/rss+xml".equals(mimeType) || "application/atom+xml".equals(mimeType) || BodyDecoder.isXml(mimeType)) {
                feedTransactions.add(transaction);
            }
            if ("text/css".equals(mimeType)) {
                cssTransactions.add(transaction);
            }
        }
    }

    /**
     * Gets the HtmlTransactions attribute of the TransactionClassifier object
     *
     * @return The HtmlTransactions value
     */
    public final UniqueTransactionResponseList getHtmlTransactions() {
        return htmlTransactions;
    }

    /**
     * Gets the FeedTransactions attribute of the TransactionClassifier object
     *
     * @return The FeedTransactions value
     */
    public final UniqueTransactionResponseList getFeedTransactions() {
        return feedTransactions;
    }

    /**
     * Gets the CssTransactions attribute of the TransactionClassifier object
     *
     * @return The CssTransactions value
     */
    public final UniqueTransactionResponseList getCssTransactions() {
        return cssTransactions;
    }
}
