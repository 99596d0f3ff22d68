/*
 * Callback that puts the value returned by an editor into one fixed row of the Map Local mapping
 * list. It then switches the tool on if needed, refreshes the tool and saves the configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

/** Sets the local mapping on the selected row. */
final class MapLocalMappingSetter implements ValueCallback
{                                   
   /**
    * The row must still be a valid index in mappings when accept runs, because List.set only
    * replaces an existing element.
    */
   MapLocalMappingSetter(MapLocalTool tool, List mappings, int row, MapLocalTool.MapLocalConfiguration config)
   {
      this.tool = tool;
      this.mappings = mappings;
      this.index = row;
      this.configuration = config;
   }
   
   private void applyMapping(MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping)
   {
      mappings.set(index, mapping);
      
      if (!configuration.isToolEnabled())
         configuration.setToolEnabled(true);
      
      tool.update();
      tool.context.saveConfig();
   }

   @Override
   public final void accept(Object result)
   {
      // The result must be a MapLocalMapping; any other object fails here with a
      // ClassCastException.
      applyMapping((MapLocalTool.MapLocalConfiguration.MapLocalMapping)result);
   }
   
   private List mappings;
   private int index;
   private MapLocalTool.MapLocalConfiguration configuration;
   private MapLocalTool tool;
}
