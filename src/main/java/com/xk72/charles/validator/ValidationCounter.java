/*
 * Tallies validation results over visited nodes, looking only at ValidatorTransaction instances.
 * The counters only grow as nodes are added.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;

public final class ValidationCounter extends NodeVisitor {
    private int transactionCount;
    private int completeCount;
    private int validCount;
    private int invalidCount;
    private int failedCount;
    private int warningCount;
    private int errorCount;

    public final void addNodes(ModelNode[] nodes) {
        visitAll(nodes);
    }

    public final void addNode(ModelNode node) {
        visit(node);
    }

    @Override
    protected final void visitNode(ModelNode modelNode) {
        if (modelNode instanceof ValidatorTransaction) {
            countTransaction((ValidatorTransaction) modelNode);
        }
    }

    private void countTransaction(ValidatorTransaction transaction) {
        transactionCount++;
        // Failure outranks validity, so every complete item falls in exactly one of failed, valid
        // or invalid. For example, 3 complete items with 1 failed and 1 valid give 1 failed, 1
        // valid and 1 invalid.
        if (transaction.isComplete()) {
            completeCount++;
            if (transaction.isFailed()) {
                failedCount++;
            } else if (transaction.isValid()) {
                validCount++;
            } else {
                invalidCount++;
            }
        }
        // Warning and error counts are summed for incomplete items too, and those are 0 unless set
        // earlier.
        warningCount += transaction.getWarningCount();
        errorCount += transaction.getErrorCount();
    }

    public final int getTransactionCount() {
        return transactionCount;
    }

    public final int getCompleteCount() {
        return completeCount;
    }

    public final int getValidCount() {
        return validCount;
    }

    public final int getInvalidCount() {
        return invalidCount;
    }

    public final int getFailedCount() {
        return failedCount;
    }

    public final int getWarningCount() {
        return warningCount;
    }

    public final int getErrorCount() {
        return errorCount;
    }
}
