/*
 * Base for viewers that show a WebSocket transaction's messages. acceptsTransaction accepts a
 * transaction only when getWebSocket() is Boolean.TRUE. buildView keeps the messages from one
 * side, chosen by flag bit 1, in their original order. It then hands them to the subclass's
 * createViewFromMessages.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketMessage.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WebSocketViewer extends AbstractScrollPaneTransactionViewer {
   public WebSocketViewer() {
   }

   /**
    * Receives a list owned by this call and holding messages from only one source. The list may be
    * empty.
    */
   protected abstract ViewResult createViewFromMessages(List<WebSocketMessage> messages);

   @Override
   public final ViewResult buildView(Transaction transaction, int flags) {
      List msgs = new ArrayList();
      WebSocketMessage m;
      Iterator iterator;
      // flag bit 1 selects the client's messages, otherwise the server's
      if ((flags & 1) != 0) {
         iterator = transaction.getWebSocketMessages().iterator();

         while(iterator.hasNext()) {
            if ((m = (WebSocketMessage)iterator.next()).getSource() == Source.CLIENT) {
               msgs.add(m);
            }
         }
      } else {
         iterator = transaction.getWebSocketMessages().iterator();

         while(iterator.hasNext()) {
            if ((m = (WebSocketMessage)iterator.next()).getSource() == Source.SERVER) {
               msgs.add(m);
            }
         }
      }

      return this.createViewFromMessages(msgs);
   }

   @Override
   public final boolean acceptsTransaction(Transaction transaction, int flags) {
      // Comparing against Boolean.TRUE treats a null result as false, without unboxing.
      return Boolean.TRUE.equals(transaction.getWebSocket());
   }

   @Override
   public final int getTabOrder() {
      return 110;
   }
}
