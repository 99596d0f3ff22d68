package com.xk72.charles.gui.frames;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.Transaction;
import com.app.proxy.ProxyEvent;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Each row is a ProxyEvent itself, in arrival order. Column -1 returns the raw event for the popup
 * menu.
 */
class ActiveConnectionsFrame$ActiveTableModel extends AbstractTableModel {
  private final BaseFlag formatter = new NumberFormatter();
  private final ArrayList<ProxyEvent> transactions = new ArrayList<ProxyEvent>();

  public int getRowCount() {
    return transactions.size();
  }

  public String getColumnName(int i) {
    switch (i) {
      case 0:
        return "URL";
      case 1:
        return "Status";
      case 2:
        return "Download";
    }
    return null;
  }

  public int getColumnCount() {
    return 3;
  }

  public Object getValueAt(int row, int column) {
    // Guards against a row index that became stale after a removal.
    if (row >= transactions.size()) {
      return null;
    }
    ProxyEvent pe = transactions.get(row);
    switch (column) {
      case -1:
        return pe;
      case 0:
        return pe.toString();
      case 1:
        return Transaction.describeStatus(pe.getStatus());
      case 2:
        // A missing header or Content-Length gives -1, so only the received size is shown. For
        // example, 512 received of 2048 shows 25%.
        long responseBodySize = pe.getResponseHeader() != null ? pe.getResponseHeader().getLongField("Content-Length") : -1;
        if (responseBodySize > 0) {
          return formatter.format(pe.getResponseSize()) + " / " + formatter.format(responseBodySize) + " (" + Math.round(100.0 * pe.getResponseSize() / responseBodySize) + "%)";
        } else {
          return formatter.format(pe.getResponseSize());
        }
    }
    return null;
  }

  public synchronized void addTransaction(ProxyEvent pe) {
    // An event already listed is not added twice, but the table is still notified so its cells
    // repaint.
    if (!transactions.contains(pe)) {
      transactions.add(pe);
    }
    fireTableDataChanged();
  }

  public synchronized void removeTransaction(ProxyEvent pe) {
    transactions.remove(pe);
    fireTableDataChanged();
  }
}
