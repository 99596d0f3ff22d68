/*
 * Shows one validator transaction as a two-column tree table. Fixed rows for URL, status, content
 * type, failure, warnings and errors sit under one root, and each warning or error message becomes
 * a child row labelled by its position. setNodes writes the row values from the first selected
 * transaction and rebuilds the message children. It then refreshes the model and adds or removes
 * the failure row, so that row appears only when the transaction holds an exception.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;

public final class ValidatorTransactionViewer extends DetailViewModel {

    /**
     * Used as the content type when the response has no header or no content type.
     */
    private static final String PLACEHOLDER = "-";

    /**
     * The model wraps this same root, so changes to its children have to be announced through the
     * model's fire methods.
     */
    private DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
    private final TreeTableRow model = new TreeTableRow(rootNode);

    /**
     * These row nodes are created once in addChildNodes and reused for every transaction; only
     * their values and children change.
     */
    private DefaultTreeTableNode urlNode;
    private DefaultTreeTableNode statusNode;
    private DefaultTreeTableNode contentTypeNode;
    private DefaultTreeTableNode failureNode;
    private DefaultTreeTableNode warningsNode;
    private DefaultTreeTableNode errorsNode;

    public ValidatorTransactionViewer() {
        model.addColumn("Name");
        model.addColumn("Value", String.class);

        // The failure row is added here too, and it stays until a call with a transaction that has
        // no exception removes it.
        addChildNodes();
    }

    @Override
    public final TreeTableModel getTreeModel() {
        return model;
    }

    /**
     * The add order sets the display order: URL, Status, Content-Type, Failure, Warnings, Errors.
     */
    private void addChildNodes() {
        // Add children to rootNode
        rootNode.add(urlNode = new DefaultTreeTableNode("URL"));
        rootNode.add(statusNode = new DefaultTreeTableNode("Status"));
        rootNode.add(contentTypeNode = new DefaultTreeTableNode("Content-Type"));
        rootNode.add(failureNode = new DefaultTreeTableNode("Failure"));
        rootNode.add(warningsNode = new DefaultTreeTableNode("Warnings"));
        rootNode.add(errorsNode = new DefaultTreeTableNode("Errors"));
    }

    @Override
    public final void setNodes(ModelNode[] modelNodes) {
        // Only the first node is read. An empty array throws ArrayIndexOutOfBoundsException, and a
        // node of another type throws ClassCastException.
        ValidatorTransaction txn = (ValidatorTransaction)modelNodes[0];

        boolean hasFailure = false;

        // General
        urlNode.setValue(txn.toString());
        if (txn.getSource().getResponseHeader() != null) {
            contentTypeNode.setValue(BodyDecoder.getContentTypeOrDefault(txn.getSource().getResponseHeader(), PLACEHOLDER));
        } else {
            contentTypeNode.setValue(PLACEHOLDER);
        }

        // Precedence: an incomplete transaction shows Waiting, a complete failed one shows Failed,
        // and any other shows Valid or Invalid by isValid. For example, complete, not failed and
        // not valid gives Invalid.
        if (txn.isComplete()) {
            if(!txn.isFailed()) {
                statusNode.setValue(txn.isValid() ? "Valid" : "Invalid");
            } else {
                statusNode.setValue("Failed");
            }
        } else {
            statusNode.setValue("Waiting");
        }

        // The counts come from the transaction's counters, not from the sizes of the lists added
        // below.
        warningsNode.setValue(txn.getWarningCount());
        errorsNode.setValue(txn.getErrorCount());

        // Clearing first keeps messages from the previously shown transaction out of the view;
        // without it, rows would pile up on each call.
        warningsNode.removeAllChildren();
        errorsNode.removeAllChildren();

        // Clear and re-add warnings and errors
        if (txn.getWarnings() != null && !txn.getWarnings().isEmpty()) {
            for (ValidatorMessage err : txn.getWarnings()) {
                DefaultTreeTableNode node = createMessageNode(err);
                warningsNode.add(node);
            }
        }
        if (txn.getErrors() != null && !txn.getErrors().isEmpty()) {
            for (ValidatorMessage err : txn.getErrors()) {
                DefaultTreeTableNode node = createMessageNode(err);
                errorsNode.add(node);
            }
        }

        // Show/hide failed node
        if (txn.getException() != null) {
            Exception ex = txn.getException();
            // Proxy and closed-connection errors show only their message; any other exception
            // shows StringUtils.describeException output.
            if (ex instanceof ProxyException || ex instanceof RemoteServerClosedConnectionException) {
                failureNode.setValue(ex.getMessage());
            } else {
                failureNode.setValue(StringUtils.describeException(ex));
            }
            hasFailure = true;
        }

        // The refresh happens before the failure row moves; that insert or removal is announced on
        // its own by the fire calls below.
        model.refreshNodes();

        model.refreshTable();

        if (hasFailure) {
            // The contains check stops the row being added twice when successive transactions both
            // fail. It goes back right after Status, where addChildNodes first put it.
            if (!rootNode.contains(failureNode)) {
                rootNode.insertChildAfter(failureNode, statusNode);

                model.fireNodesInserted(new Object[] { rootNode }, new Object[] { failureNode });
            }
        } else {
            // The index is read before removal because fireNodesRemoved needs the position the row
            // held, e.g. 2 when it sits after URL and Status.
            int idx = rootNode.indexOf(failureNode);

            if (idx != -1) {
                rootNode.remove(idx);

                int[] indices = new int[] { idx };
                model.fireNodesRemoved(new Object[] { rootNode }, indices, new Object[] { failureNode });
            }
        }
    }

    /**
     * Same steps as setNodes, for a transaction already in hand.
     */
    private void updateFromTransaction(ValidatorTransaction txn) {
        // Follows the same steps in the same order as setNodes, so a change to the row logic in
        // one has to be made in the other too.
        boolean hasFailure = false;

        // General
        urlNode.setValue(txn.toString());
        if (txn.getSource().getResponseHeader() != null) {
            contentTypeNode.setValue(BodyDecoder.getContentTypeOrDefault(txn.getSource().getResponseHeader(), PLACEHOLDER));
        } else {
            contentTypeNode.setValue(PLACEHOLDER);
        }

        if (txn.isComplete()) {
            if(!txn.isFailed()) {
                statusNode.setValue(txn.isValid() ? "Valid" : "Invalid");
            } else {
                statusNode.setValue("Failed");
            }
        } else {
            statusNode.setValue("Waiting");
        }

        warningsNode.setValue(txn.getWarningCount());
        errorsNode.setValue(txn.getErrorCount());

        warningsNode.removeAllChildren();
        errorsNode.removeAllChildren();

        // Clear and re-add warnings and errors
        if (txn.getWarnings() != null && !txn.getWarnings().isEmpty()) {
            for (ValidatorMessage err : txn.getWarnings()) {
                DefaultTreeTableNode node = createMessageNode(err);
                warningsNode.add(node);
            }
        }
        if (txn.getErrors() != null && !txn.getErrors().isEmpty()) {
            for (ValidatorMessage err : txn.getErrors()) {
                DefaultTreeTableNode node = createMessageNode(err);
                errorsNode.add(node);
            }
        }

        // Show/hide failed node
        if (txn.getException() != null) {
            Exception ex = txn.getException();
            if (ex instanceof ProxyException || ex instanceof RemoteServerClosedConnectionException) {
                failureNode.setValue(ex.getMessage());
            } else {
                failureNode.setValue(StringUtils.describeException(ex));
            }
            hasFailure = true;
        }

        model.refreshNodes();

        model.refreshTable();

        if (hasFailure) {
            if (!rootNode.contains(failureNode)) {
                rootNode.insertChildAfter(failureNode, statusNode);

                model.fireNodesInserted(new Object[] { rootNode }, new Object[] { failureNode });
            }
        } else {
            int idx = rootNode.indexOf(failureNode);

            if (idx != -1) {
                rootNode.remove(idx);

                int[] indices = new int[] { idx };
                model.fireNodesRemoved(new Object[] { rootNode }, indices, new Object[] { failureNode });
            }
        }
    }

    private static DefaultTreeTableNode createMessageNode(ValidatorMessage err) {
        String value = err.getLine() != null ? "Line " + err.getLine() + (err.getCol() != null ? " Col " + err.getCol() : "") : "General";

        DefaultTreeTableNode node = new DefaultTreeTableNode(value, err);
        // The message itself is kept as the node's user object, so the row leads back to it.
        node.setUserObject(err);
        return node;
    }

    /**
     * Does nothing; the view changes only through setNodes.
     */
    @Override
    public final void refresh() {

    }

}
