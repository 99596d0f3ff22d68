package com.xk72.charles;

/**
 * Callback passed to the terminate hooks installed for the TERM and INT signals.
 */
public interface TerminationCallback {
    /**
     * The returned value tells the signal hook whether to go ahead with termination.
     */
    public boolean shouldTerminate();
}
