package com.xk72.charles;

/**
 * Runs on the event thread for a termination signal: asks the context to exit, which goes ahead
 * unless a listener refuses. The answer is written to result[0].
 */
final class ExitTask implements Runnable {
    private final EdtConfirmer confirmer;
    private final boolean[] result;

    ExitTask(EdtConfirmer confirmer, boolean[] result) {
        this.confirmer = confirmer;
        this.result = result;
    }

    @Override
    public final void run() {
        // A one-element array carries the answer out, since run() returns nothing.
        result[0] = confirmer.context.exit(0, false);
    }
}
