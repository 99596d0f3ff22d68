/*
 * Runs on the Swing event thread and installs the frame's current transaction filter on the
 * sequence navigator's node cache. On success it hides the help label; on failure it shows the
 * exception message there.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.cache.NodeCache;

final class SequenceFilterUpdate implements Runnable {

    private SequenceFilterDelay delay;

    SequenceFilterUpdate(SequenceFilterDelay delay) {
        this.delay = delay;
    }

    @Override
    public final void run() {
        // Assumes that the sequence navigator's data source is a NodeCache.
        NodeCache cache = (NodeCache)delay.frame.sequenceNav.getDataSource();
        try {
            cache.setFilter(delay.frame.createTransactionFilter());
            delay.frame.sequenceHelp.setVisible(false);
            delay.frame.sequenceHelp.setText(null);
        } catch (Exception e) {
            delay.frame.sequenceHelp.setText(e.getMessage());
            delay.frame.sequenceHelp.setVisible(true);
        }
    }
}
