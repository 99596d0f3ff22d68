package com.xk72.charles.lib;

public final class SessionFlags extends BaseFlag {
    private boolean started;
    private boolean stopped;

    @Override
    public final boolean isStarted() {
        return this.started;
    }

    // The argument is ignored; the flag is always set.
    public final void markStarted(final boolean flag) {
        this.started = true;
    }

    @Override
    public final boolean isStopped() {
        return this.stopped;
    }

    // The argument is ignored; the flag is always cleared.
    public final void clearStopped(final boolean flag) {
        this.stopped = false;
    }
}
