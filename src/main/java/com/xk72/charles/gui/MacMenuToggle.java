/*
 * Visibility callback that relabels a menu item so it offers to hide the application once it is
 * unhidden and to show it once it is hidden.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppVisibilityCallback;

import java.awt.MenuItem;

final class MacMenuToggle implements AppVisibilityCallback {
   private MenuItem menuItem;

   MacMenuToggle(MenuItem menuItem) {
      this.menuItem = menuItem;
   }
   
   @Override
   public final void onUnhidden() {
      menuItem.setLabel("Hide Charles");
   }

   @Override
   public final void onHidden() {
      menuItem.setLabel("Show Charles");
   }
}
