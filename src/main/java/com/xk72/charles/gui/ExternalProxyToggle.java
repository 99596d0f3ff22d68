/*
 * Item listener that flips the external-proxy enabled flag on each state change and then has the
 * proxy manager apply the external proxy settings.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ExternalProxyToggle implements ItemListener {
   private ExternalProxyConfiguration configuration;

   ExternalProxyToggle(ExternalProxyConfiguration configuration) {
      this.configuration = configuration;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      // The flag is inverted from its stored value, not read from the event's item state.
      configuration.setEnabled(!configuration.isEnabled());
      CharlesContext.getInstance().getProxyManager().applyExternalProxyConfig();
   }
}
