package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.lib.cookies.Cookie;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Two columns: 0 is the cookie name, any other index the value. The list is held as given, not
 * copied.
 */
public class CookieViewer$CookieTableModel extends AbstractTableModel {
  private final List<Cookie> cookies;
    
  public CookieViewer$CookieTableModel(List<Cookie> cookies) {
    this.cookies = cookies; }
  
  public List<Cookie> getCookies() {
    return this.cookies;
  }
  
  @Override
  public int getColumnCount() {
    return 2;
  }
  
  @Override
  public Class<?> getColumnClass(int column) {
    return String.class;
  }
  
  @Override
  public String getColumnName(int column) {
    if (column == 0)
      return "Name"; 
    return "Value";
  }
  
  @Override
  public int getRowCount() {
    return this.cookies.size();
  }
  
  @Override
  public Object getValueAt(int row, int column) {
    if (column == 0)
      return this.cookies.get(row).getName(); 
    return this.cookies.get(row).getValue();
  }
}
