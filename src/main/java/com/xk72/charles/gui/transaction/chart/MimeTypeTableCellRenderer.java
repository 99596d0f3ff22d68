/*
 * Table cell renderer that adds an icon to cells holding a MIME type string. After the base
 * renderer prepares the cell, a string containing '/' gets the icon IconManager maps it to, or the
 * generic tree icon when there is none, and any other value gets no icon.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.IconManager;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.transaction.lib.TransactionTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class MimeTypeTableCellRenderer extends TransactionTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
      if (value instanceof String) {
        String s = (String)value;
        if (s.indexOf('/') != -1) {
            String mimeType = s;
            String icon = IconManager.lookupIcon(mimeType);
            if (icon != null)
                setIcon(IconLoader.getIcon(icon, "tree"));
            else
                setIcon(IconLoader.getIcon("generic", "tree"));
        } else {
          // Clearing is needed because the same component is returned for every cell and would
          // otherwise keep the previous icon.
          setIcon(null);
        }
      } else {
        setIcon(null);
      }
      return this;
    }
  }
