/*
 * Answers the termination query by running an ExitTask synchronously on the Swing event thread and
 * returning the flag that the task can set.
 */
package com.xk72.charles;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

final class EdtConfirmer implements TerminationCallback {

    final CharlesContext context;

    EdtConfirmer(CharlesContext context) {
        this.context = context;
    }

    @Override
    public final boolean shouldTerminate() {
        final boolean[] result = new boolean[]{false};

        try {
            // invokeAndWait blocks until the task has run; the array is how the task hands its
            // answer back to this thread.
            SwingUtilities.invokeAndWait(new ExitTask(this, result));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the call failed or was interrupted, the result is whatever the array holds, which is
        // false unless the task already set it.
        return result[0];
    }
}
