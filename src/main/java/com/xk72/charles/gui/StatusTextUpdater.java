/*
 * Runnable that sets the frame's status label to the text captured when it was built.
 */
package com.xk72.charles.gui;

final class StatusTextUpdater implements Runnable {
  private String text;
  private CharlesFrame frame;

  StatusTextUpdater(CharlesFrame frame, String text) {
    super();
    this.frame = frame;
    this.text = text;
  }

  public final void run() {
    frame.statusLabel.setText(text);
  }
}
