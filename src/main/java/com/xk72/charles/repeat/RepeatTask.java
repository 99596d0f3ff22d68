/*
 * Repeats selected transactions a set number of times over a fixed pool of threads, and can record
 * the repeated traffic into a session. execute splits the iterations over the threads, submits one
 * RepeatLoop per thread with its share, shuts the pool down and hands it to a CompletionWaiter in
 * the background. prepareEvent attaches a recording listener to each event when a recording
 * session is set.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.renleto.util.BackgroundTasks;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RepeatTask extends TransactionRepeater {
    /**
     * Total iterations across all threads, not per thread.
     */
    private int iterations = 1;
    private int threadCount = 1;
    /**
     * When non-null, each prepared event gets a listener that records into this session.
     */
    private Session recordingSession;

    int rampUp = 0;
    int timeout = 0;
    int delayMillis = 0;
    int loopLimit = 0;

    private RepeatTask(List<Transaction> transactions) {
        super(transactions);
    }

    private RepeatTask(Transaction transaction) {
        super(transaction);
    }

    public RepeatTask(ModelNode[] nodes) {
        super(nodes);
    }

    public final void setRecordingSession(final Session session) {
        this.recordingSession = session;
    }

    @Override
    public final void execute() {
        // With nothing to repeat, no pool is created and no waiter is started.
        if (transactions.isEmpty()) return;

        // threadCount must be at least 1, because newFixedThreadPool rejects zero or less with
        // IllegalArgumentException.
        final ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            // Example: 10 iterations over 3 threads gives 3 each with 1 left over, so the threads
            // run 4, 3 and 3. With 2 iterations over 3 threads, the third thread gets 0 and is
            // skipped.
            int threadIter = iterations / threadCount;
            int extraIters = iterations % threadCount;

            for (int x = 0; x < threadCount; x++) {
                int iters = threadIter + (x < extraIters ? 1 : 0); // distribute the excess iterations over the first threads
                if (iters <= 0) continue;
                executor.execute(new RepeatLoop(this, iters));
            }
        } finally {
            // shutdown refuses new tasks but lets submitted loops finish; because it runs in
            // finally, the waiter is started even if submitting fails.
            executor.shutdown();
            BackgroundTasks.execute(new CompletionWaiter(this, executor, context));
        }
    }

    @Override
    protected final void prepareEvent(Transaction transaction, ProxyAware proxyAware, ProxyEvent proxyEvent) {
        super.prepareEvent(transaction, proxyAware, proxyEvent);
        if (recordingSession != null) proxyEvent.setAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER", new SessionProxyListener(recordingSession));
    }

    private int getThreadCount() {
        return threadCount;
    }

    public final void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    private int getIterations() {
        return iterations;
    }

    public final void setIterations(int iterations) {
        this.iterations = iterations;
    }

    private int getDelayMillis() {
        return delayMillis;
    }

    public final void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    private int getLoopLimit() {
        return loopLimit;
    }

    public final void setLoopLimit(int loopLimit) {
        this.loopLimit = loopLimit;
    }

    private int getRampUp() {
        return rampUp;
    }

    public final void setRampUp(int rampUp) {
        this.rampUp = rampUp;
    }

    private int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
