/*
 * Wraps the handler already installed for a signal, so installOn must run first: handle passes
 * signals to previousHandler. For each signal it asks the callback whether to terminate and passes
 * the signal on only when the callback says yes or throws. Under a non-negative limit, signals
 * past that count go straight to the previous handler; the public constructor sets -1, which means
 * no limit.
 */
package com.xk72.charles;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class TerminationSignalHandler implements SignalHandler {

    private final TerminationCallback hook;
    private final int maxInvocations;

    private int invocationCount;
    private SignalHandler previousHandler;

    public TerminationSignalHandler(TerminationCallback hook) {
        this.hook = hook;
        this.maxInvocations = -1;
    }

    private TerminationSignalHandler(TerminationCallback hook, int maxInvocations) {
        this.hook = hook;
        this.maxInvocations = maxInvocations;
    }

    public final void installOn(Signal term) {
        previousHandler = Signal.handle(term, this);
    }

    @Override
    public final void handle(Signal signal) {
        if (maxInvocations >= 0 && invocationCount >= maxInvocations) {
            previousHandler.handle(signal);
            return;
        }

        invocationCount++;
        try {
            boolean terminate = hook.shouldTerminate();
            if (terminate) previousHandler.handle(signal);

        } catch (Throwable ex) {
            ex.printStackTrace();
            previousHandler.handle(signal);
        }
    }

}
