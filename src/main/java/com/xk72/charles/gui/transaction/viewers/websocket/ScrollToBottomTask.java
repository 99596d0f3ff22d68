/*
 * Runnable that scrolls the panel's htmlPanel to its bottom. It asks to show a rectangle at y =
 * Integer.MAX_VALUE, which scrolling clamps to the end.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Rectangle;

final class ScrollToBottomTask implements Runnable {
   private WebSocketMessagesViewer panel;

   ScrollToBottomTask(WebSocketMessagesViewer panel) {
      this.panel = panel;
   }

   @Override
   public final void run() {
      this.panel.htmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
   }
}
