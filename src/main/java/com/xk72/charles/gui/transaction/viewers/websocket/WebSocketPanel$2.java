package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;

import java.awt.event.MouseEvent;

import org.xhtmlrenderer.extend.UserAgentCallback;

/**
 * HTML panel whose context menu copies the current selection.
 */
class WebSocketPanel$2 extends SelectAwareXHTMLPanel {
   final WebSocketMessagesViewer viewer;

   WebSocketPanel$2(final WebSocketMessagesViewer viewer, UserAgentCallback callback) {
      super(callback);
      this.viewer = viewer;
   }

   @Override
   protected SelectAwareXHTMLPopupMenu createPopupMenu() {
      return new SelectAwareXHTMLPopupMenu() {
         @Override
         protected void prepare(MouseEvent e) {
            // The selected text is read each time the menu is prepared, so it copies the selection
            // present when the menu opens.
            this.add(new CopyToClipboardAction.Text(WebSocketPanel$2.this.viewer.htmlPanel.getSelectedText()));
         }
      };
   }
}
