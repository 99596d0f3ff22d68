package com.xk72.charles.gui.lib;

// waits until the delay since the last change has passed, then flushes the task
final class DelayedTaskRunner implements Runnable {
  private ActionTarget task;

  DelayedTaskRunner(ActionTarget task) {
    this.task = task;
  }

  @Override
  public final void run() {
    long now;
    // The loop re-checks after every sleep because lastChangeTime can move forward meanwhile, and
    // an interrupt just re-enters the loop. Example: delay 300 ms, last change 100 ms ago: it
    // sleeps 200 ms.
    while((now = System.currentTimeMillis()) - task.lastChangeTime < task.delayMillis) {
      // sleep
      try {
        Thread.sleep(task.delayMillis - (now - task.lastChangeTime));
      } catch (InterruptedException exception) {
      	// ignore
      }
    }
    task.flush();
  }
}
