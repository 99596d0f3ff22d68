/*
 * Gathers distinct transactions into a list in first-seen order, either from model nodes handed to
 * the inherited visitor or by following referee links. Nodes reach visitNode, where anything that
 * is not a transaction is skipped. The seen set and the list change together in addTransaction, so
 * each transaction appears once.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TransactionCollection extends NodeVisitor {
    private final List<Transaction> transactions;
    private final Set<Transaction> seen = new HashSet<Transaction>();

    public TransactionCollection() {
        this(new ArrayList<Transaction>());
    }
    /**
     * The list is kept as the live result, not copied, and must start empty, because the seen set
     * could not account for entries already in it.
     */
    public TransactionCollection(List<Transaction> container) {
        transactions = container;
        if (!transactions.isEmpty()) {
            throw new IllegalStateException("There are existing entries in the transactions collection");
        }
    }

    public final void addNodes(ModelNode[] nodes) {
        visitAll(nodes);
    }

    public final void addNode(ModelNode node) {
        visit(node);
    }

    /**
     * Adds referees transitively: the working list grows while it is scanned, and only newly added
     * transactions have their referees appended, so a cycle stops once every member is seen. Only
     * the starting transaction is locked.
     */
    public final void addReferees(Transaction transaction) {
        synchronized (transaction) {
            List<Transaction> referees = new ArrayList<Transaction>(transaction.getReferees());
            for (int i = 0; i < referees.size(); i++) {
                Transaction referee = referees.get(i);
                if (addTransaction(referee)) {
                    referees.addAll(referee.getReferees());
                }
            }
        }
    }

    @Override
    protected final void visitNode(ModelNode node) {
        if (node instanceof Transaction) {
            addTransaction((Transaction) node);
        }
    }

    private boolean addTransaction(Transaction transaction) {
        if (!seen.contains(transaction)) {
            transactions.add(transaction);
            seen.add(transaction);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the same list given to, or created by, the constructor.
     */
    public final List<Transaction> getTransactions() {
        return transactions;
    }
}
