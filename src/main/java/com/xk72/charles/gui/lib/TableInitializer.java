/*
 * Single-method callback: configure receives a JTable to set up.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;

public interface TableInitializer {

  public void configure(JTable table);

}
