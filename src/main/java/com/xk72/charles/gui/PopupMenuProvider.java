/*
 * Abstraction for code that builds a popup menu when asked.
 */
package com.xk72.charles.gui;

import javax.swing.JPopupMenu;

interface PopupMenuProvider {
   public abstract JPopupMenu buildPopupMenu();
}
