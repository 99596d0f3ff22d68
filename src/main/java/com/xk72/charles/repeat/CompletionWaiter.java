/*
 * Runnable that blocks until an executor has finished and then closes a RepeatContext, so closing
 * the context waits for that executor's tasks.
 */
package com.xk72.charles.repeat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class CompletionWaiter implements Runnable {
    private ExecutorService executor;
    private RepeatContext connector;
    private TransactionRepeater channel;

    CompletionWaiter(TransactionRepeater channel, ExecutorService executor, RepeatContext connector) {
        this.executor = executor;
        this.connector = connector;
    }

    @Override
    public final void run() {
        try {
            // awaitTermination returns early only once shutdown has been requested and all tasks
            // are done; otherwise this waits up to seven days or until interrupted.
            this.executor.awaitTermination(7L, TimeUnit.DAYS);
        } catch (InterruptedException interruptedException) {
        }
        // Also runs after a timeout or an interrupt, because the interrupt is swallowed above.
        this.connector.close();
    }
}
