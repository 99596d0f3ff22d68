package com.xk72.charles.lib;

/**
 * isSpeedInBits reports started and isTimeInSeconds reports stopped. Nothing here sets stopped to
 * true, so it stays false.
 */
public final class SessionFlags extends BaseFlag {
    private boolean started;
    private boolean stopped;

    @Override
    protected final boolean isSpeedInBits() {
        return this.started;
    }

    // The argument is ignored; the flag is always set.
    public final void markStarted(final boolean flag) {
        this.started = true;
    }

    @Override
    protected final boolean isTimeInSeconds() {
        return this.stopped;
    }

    // The argument is ignored; the flag is always cleared.
    public final void clearStopped(final boolean flag) {
        this.stopped = false;
    }
}
