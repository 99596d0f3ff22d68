package com.xk72.charles.gui.session;

/**
 * Forwards location-filter changes to the frame through its access$1200 method.
 */
final class FilterChangeRefresher implements FilterChangeListener {

    private AbstractSessionFrame frame;

    FilterChangeRefresher(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void filterChanged() {
        AbstractSessionFrame.access$1200(frame);
    }
}
