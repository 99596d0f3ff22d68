/*
 * Item listener that toggles the proxy manager's throttling on each item event.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ProxyToggleListener implements ItemListener {
   private CharlesContext context;
   private CheckboxMenuItem menuItem;

   ProxyToggleListener(CharlesContext context, CheckboxMenuItem menuItem) {
      this.context = context;
      this.menuItem = menuItem;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
      // The checkbox state is read back from the manager rather than from the event, which keeps
      // the two in step.
      menuItem.setState(context.getProxyManager().isThrottling());
   }
}
