/*
 * Renders a list of WebSocket messages into a single read-only text area, one line per message,
 * and returns it as the view. The same text area is rewritten on every call.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists the WebSocket messages one side sent, one line each: time, type and text content.
 */
public final class WebSocketBodyViewer extends WebSocketViewer {
   private final BetterTextArea textArea;

   private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

   public WebSocketBodyViewer() {
      (this.textArea = new BetterTextArea()).setEditable(false);
      UIUtils.styleTextComponent(this.textArea);
   }

   @Override
   public final String getTitle() {
      return "WebSocket";
   }

   @Override
   protected final ViewResult createViewFromMessages(List<WebSocketMessage> messages) {
      StringBuilder sb = new StringBuilder();
      for (WebSocketMessage message : messages) {
         // A message with no start time gets "-" in place of the time, giving lines such as
         // "12:03:04.567 text: hello" or "- text: hello".
         sb.append(message.getStart() != null ? timeFormat.format(message.getStart()) : "-");
         // The message type is the enum constant's name in lower case.
         sb.append(' ').append(message.getType().name().toLowerCase()).append(": ");
         sb.append(message.getStringContent()).append('\n');
      }
      this.textArea.setText(sb.toString());
      // The caret is moved to the start so the view opens at the first message.
      this.textArea.setCaretPosition(0);
      return new ViewResult(this.textArea);
   }

   @Override
   public final void addMouseListener(MouseListener listener) {
      super.addMouseListener(listener);
      // The listener is also added to the text area, because mouse events over it reach the text
      // area rather than the viewer.
      this.textArea.addMouseListener(listener);
   }
}
