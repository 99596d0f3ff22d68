/*
 * Shows a settings page that switches SSL decryption on or off and edits the location patterns
 * that go with it, then writes both back to the proxy configuration on save. The constructor reads
 * the current proxy configuration, builds the mode switch and the locations table from it, links
 * them through bindEnabledState, and sets the switch from isDecryptSSL via configure. save then
 * notifies the proxy manager.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ModePanel;

class SSLProxyingPanel extends SettingsPanel
{
   private final ModePanel modePanel;
   private final LocationsTableHelper locations;

   public SSLProxyingPanel()
   {
      super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));
      setHelp(ctx.getBundle().getString("settings.proxy.ssl.help"));

      ProxyConfiguration newConfiguration = ctx.getConfiguration().getProxyConfiguration();

      this.modePanel = new ModePanel("SSL Proxying", 1);
      this.locations = new LocationsTableHelper(newConfiguration.getSSLLocations().getLocationPatterns(), false, false);
      // The link is made before configure runs, so the initial switch state reaches the table too.
      this.modePanel.bindEnabledState(this.locations);

      this.configure(newConfiguration);

      this.add(LayoutFactory.wrappedText(ctx.getBundle().getString("settings.proxy.ssl.blurb")));
      this.add(this.modePanel.getPanel());
      this.locations.addTo(this);
   }

   void configure(ProxyConfiguration config)
   {
      this.modePanel.setEnabled(config.isDecryptSSL());
   }

   @Override
   public boolean save()
   {
      ProxyConfiguration newConfiguration = ctx.getConfiguration().getProxyConfiguration();
      newConfiguration.setDecryptSSL(this.modePanel.isEnabled());
      // A new LocationPatternConfiguration is built from the table rows and replaces the old one,
      // rather than the old one being edited in place.
      newConfiguration.setSSLLocations(new LocationPatternConfiguration(this.locations.getModel().getRows()));
      // This runs only after the flag and the locations are both stored.
      CharlesContext.getInstance().getProxyManager().updateSSLLocations();
      return true;
   }

   /**
    * Left empty because the constructor and configure already fill every control.
    */
   public void updateForm()
   {
   }
}
