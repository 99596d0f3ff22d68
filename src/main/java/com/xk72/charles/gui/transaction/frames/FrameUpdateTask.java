package com.xk72.charles.gui.transaction.frames;

/**
 * Records the start time and hands the pending value to the pending frame.
 */
final class FrameUpdateTask implements Runnable
{
  // members

  private TransactionFrameBase frame;

  // constructors

  FrameUpdateTask(TransactionFrameBase frame)
  {
  }

  // implementation of the Runnable interface

  @Override
  public final void run()
  {
    // The pending value and frame are read into locals before the shared fields are reset, so the
    // update still uses them after they are cleared.
    TransactionFrameBase.startTime = System.currentTimeMillis();
    Object model = TransactionFrameBase.pendingValue;
    TransactionFrameBase frame = TransactionFrameBase.pendingFrame;
    // reset the pending state
    TransactionFrameBase.access$500(null);
    TransactionFrameBase.access$600(null);
    // Throws NullPointerException if no frame was pending when this task ran.
    frame.setContent(model);
  }
}
