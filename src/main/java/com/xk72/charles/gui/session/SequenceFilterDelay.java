/*
 * Debounces sequence filter updates. Each instance waits 400 ms, then applies the filter on the
 * Swing event thread, but only if its sequence number is still the frame's latest.
 */
package com.xk72.charles.gui.session;

import javax.swing.SwingUtilities;

final class SequenceFilterDelay implements Runnable {

    final AbstractSessionFrame frame;

    private int sequence;

    SequenceFilterDelay(AbstractSessionFrame frame, int sequence) {
        this.frame = frame;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        try {
            // An interrupt just ends the wait early; the sequence check below still runs.
            Thread.sleep(0x190);
        } catch (InterruptedException e) {
        }
        // only apply the filter if no newer change has been scheduled meanwhile
        if (sequence != frame.sequenceFilterSequence) {
            return;
        }
        SwingUtilities.invokeLater(new SequenceFilterUpdate(this));
    }

}
