/*
 * Settings panel for the focused hosts: a LocationsTableHelper table of location patterns,
 * converted to and from the FocusConfiguration's host list. After the configuration is updated,
 * the stored hosts are passed to the LocationFilterRegistry given to the constructor.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.util.ListUtils;

import java.util.ArrayList;

public class FocusSettingsPanel extends AbstractImportExportSettingsPanel<FocusConfiguration> {
   private final LocationFilterRegistry focusManager;
   private final LocationsTableHelper locations;

   public FocusSettingsPanel(LocationFilterRegistry focusManager) {
      super(CharlesContext.getInstance().getBundle().getString("settings.focussed.name"));
      this.setHelp(this.ctx.getBundle().getString("settings.focussed.help"));
      this.focusManager = focusManager;
      // The table starts empty and setPanelConfiguration fills it.
      this.locations = new LocationsTableHelper(new ArrayList(), false, true);
      this.add(LayoutFactory.wrappedText(this.ctx.getBundle().getString("settings.focussed.blurb")));
      this.locations.addTo(this);
   }

   @Override
   protected FocusConfiguration getConfiguration() {
      return this.ctx.getConfiguration().getFocusConfiguration();
   }

   @Override
   protected FocusConfiguration newConfiguration() {
      return new FocusConfiguration();
   }

   @Override
   protected void getPanelConfiguration(FocusConfiguration configuration) {
      // The current rows are wrapped in a new LocationPatternConfiguration rather than edited in
      // place.
      configuration.setHosts(new LocationPatternConfiguration(this.locations.getModel().getRows()));
   }

   @Override
   protected void setPanelConfiguration(FocusConfiguration configuration) {
      this.locations.getModel().setRows(ListUtils.copyList(configuration.getHosts().getLocationPatterns()));
   }

   @Override
   protected void configurationUpdated() {
      // The hosts are read back from the stored configuration rather than from the table, so the
      // registry gets what was saved.
      this.focusManager.setConfiguration(this.getConfiguration().getHosts());
   }
}
