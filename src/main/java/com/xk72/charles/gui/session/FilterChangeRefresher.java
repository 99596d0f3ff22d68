package com.xk72.charles.gui.session;

/**
 * Forwards location-filter changes to the frame through its refreshSequenceFilter method.
 */
final class FilterChangeRefresher implements FilterChangeListener {

    private AbstractSessionFrame frame;

    FilterChangeRefresher(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void filterChanged() {
        AbstractSessionFrame.refreshSequenceFilter(frame);
    }
}
