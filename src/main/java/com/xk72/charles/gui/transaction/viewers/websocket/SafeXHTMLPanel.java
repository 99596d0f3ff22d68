package com.xk72.charles.gui.transaction.viewers.websocket;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * XHTML panel that calls {@link #init()} once constructed, for subclasses to install listeners.
 */
public class SafeXHTMLPanel extends XHTMLPanel {

   public SafeXHTMLPanel() {
      super();
      init();
   }

   public SafeXHTMLPanel(UserAgentCallback callback) {
      super(callback);
      init();
   }

   /**
    * Runs inside the superclass constructor call, before subclass field initialisers, so overrides
    * must not rely on subclass fields.
    */
   protected void init() {
   }
}
