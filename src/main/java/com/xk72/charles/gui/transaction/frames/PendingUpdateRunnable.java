package com.xk72.charles.gui.transaction.frames;

import javax.swing.SwingUtilities;

/**
 * Updates the frame and schedules itself again if the frame was marked dirty during the update.
 */
final class PendingUpdateRunnable implements Runnable
{
  // members

  private ModelTrackingViewFrame panel;

  // constructors

  PendingUpdateRunnable(ModelTrackingViewFrame panel)
  {
    this.panel = panel;
  }

  // implementation of the Runnable interface

  @Override
  public final void run()
  {
    // The pending flag is set under the frame's lock so that writers see an update in progress;
    // the slow reselect() runs outside the lock.
    synchronized (panel)
    {
      panel.pending = true;
      ModelTrackingViewFrame.clearDirty(panel, false);
    }

    panel.reselect();

    synchronized (panel)
    {
      panel.pending = false;
      panel.scheduled = false;

      // check if frame has been marked dirty while we were pending ...
      if (panel.dirty)
      {
        panel.scheduled = true;
        SwingUtilities.invokeLater(this);
      }
    }
  }
}
