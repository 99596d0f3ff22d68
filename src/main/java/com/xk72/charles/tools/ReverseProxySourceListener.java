package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener that toggles the enabled state of the source address
 * field as the source address checkbox is selected and unselected.
 */
final class ReverseProxySourceListener implements ItemListener
{
   /**
    * The settingsPanel argument is not kept; only the form panel is used.
    */
   ReverseProxySourceListener(ReverseProxiesTool.MySettingsPanel.ReverseProxyFormPanel panel, ReverseProxiesTool.MySettingsPanel settingsPanel)
   {
      this.formPanel = panel;
   }
   
   @Override
   public final void itemStateChanged(ItemEvent e)
   {
      // The address field is editable only while its checkbox is ticked.
      formPanel.sourceAddress.setEnabled(formPanel.sourceAddressEnabled.isSelected());
   }
   
   private ReverseProxiesTool.MySettingsPanel settingsPanel;
   private ReverseProxiesTool.MySettingsPanel.ReverseProxyFormPanel formPanel;
}
