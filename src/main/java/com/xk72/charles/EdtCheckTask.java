package com.xk72.charles;

import javax.swing.SwingUtilities;
import java.util.TimerTask;

/**
 * Fires once the time an unlicensed copy may run has passed, and hands the expiry to the event
 * thread.
 */
final class EdtCheckTask extends TimerTask {
    /**
     * Read by the task that handles expiry on the event thread.
     */
    final CharlesContext context;

    EdtCheckTask(CharlesContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // TimerTask runs on the timer's own thread, and Swing may only be touched on the event
        // thread, so the expiry is posted there.
        SwingUtilities.invokeLater(new TrialExpiryTask(this));
    }
}
