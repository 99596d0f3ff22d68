/*
 * Resends a list of transactions through sendTransaction, with every request using one
 * RepeatContext pool. execute runs a one-iteration RepeatLoop on a new single-thread executor,
 * then hands the executor and the pool to a CompletionWaiter on the background tasks. The pool is
 * created with single set only when exactly one transaction is given.
 */
package com.xk72.charles.repeat;

import com.app.proxy.ProxyException;
import com.renleto.util.BackgroundTasks;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the given transactions again, one after another on a background thread, over one
 * connection pool. A single transaction is selected when it is recorded.
 */
public class TransactionRepeater extends RepeatBase {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.repeat.TransactionRepeater");

    protected final List<Transaction> transactions;
    /**
     * One pool for every request of this repeater, so kept-alive connections released by one
     * transaction can be acquired by the next.
     */
    final RepeatContext context;

    public TransactionRepeater(List<Transaction> transactions) {
        this.transactions = transactions;
        this.context = new RepeatContext(transactions.size() == 1);
    }

    public TransactionRepeater(Transaction transaction) {
        this(Collections.singletonList(transaction));
    }

    public TransactionRepeater(ModelNode[] nodes) {
        this(collectTransactions(nodes));
    }

    private static List<Transaction> collectTransactions(ModelNode[] nodes) {
        TransactionCollection collection = new TransactionCollection();
        collection.addNodes(nodes);
        return collection.getTransactions();
    }

    public final int getRequestCount() {
        return transactions.size();
    }

    public void execute() {
        // An empty list starts no executor.
        if (transactions.isEmpty()) return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new RepeatLoop(this, 1));
        // shutdown refuses new tasks but lets the queued loop run to its end, after which the
        // executor's thread exits.
        executor.shutdown();
        BackgroundTasks.execute(new CompletionWaiter(this, executor, context));
    }

    /**
     * Failures are already recorded on the new transaction, so they are only logged here.
     */
    final void repeat(Transaction transaction) {
        try {
            sendTransaction(transaction, context);
        } catch (IOException | ProxyException e) {
            // The exception is logged at FINE and not rethrown, so RepeatLoop goes on to the
            // remaining transactions.
            logger.log(Level.FINE, "Repeat of " + transaction + " failed: " + e, e);
        }
    }
}
