/*
 * Table initializer that, when a JTable is configured, asks ContainerUtils to grow the widths of
 * the columns at indices 1 and 2, passing 5 as the final argument.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class MapLocalTableConfigurer implements TableInitializer {

  private MapLocalTool.MySettingsPanel panel;
  private MapLocalTool tool;

  MapLocalTableConfigurer(MapLocalTool.MySettingsPanel mapLocalAdvancedConfigPanel, MapLocalTool mapLocalTool) {
  }

  @Override
  public final void configure(JTable t) {
          ContainerUtils.growColumnsWidth(t, new int[] {
                  1,
                  2
          }, 5);

  }

}
