/*
 * Shows a live table of proxy transactions that are still in progress, driven by proxy listener
 * callbacks. The request and response progress callbacks add the event to the table model, and
 * completion, exception, blocking and cancellation remove it; all other callbacks do nothing. The
 * model guards its event list with its own monitor, so callbacks and table reads never interleave,
 * and it defers each table refresh to the event thread. A popup listener on the table reads a
 * row's event through the model's hidden column -1 and offers a terminate action.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.JTableFrame;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.Transaction;
import java.util.ArrayList;
import javax.swing.table.AbstractTableModel;
public class ActiveConnectionsFrame extends JTableFrame implements FrameMarker, ProxyListener {
  private ActiveTableModel activeTableModel;

  public ActiveConnectionsFrame() {
    super("Active Connections");
  }

  /**
   * activeTableModel is assigned only here, so makeTable must have run before any proxy callback
   * reaches the add or remove calls below.
   */
  protected JTable makeTable() {
    activeTableModel = new ActiveTableModel();
    MemoryJTable table = new MemoryJTable(activeTableModel, "ActiveConnectionsFrame.TABLE_COLUMN_STATES") {

      protected void layoutColumns() {
        // Splits the width so the URL column gets half and the Status and Download columns a
        // quarter each.
        ContainerUtils.distributeWidths(this, new int[]{0, 1, 2}, new float[]{0.5f, 0.25f, 0.25f});
      }
    };
    table.addMouseListener(new ActiveConnectionsPopupListener(this));
    return table;
  }

  public void transactionConnect(ProxyEvent pe) {
  }

  public void receivedRequestAddress(ProxyEvent pe) {
  }

  public void receivedRequestURL(ProxyEvent pe) {
  }

  public void receivedRequestHeader(ProxyEvent pe) {
  }

  public void resolvingRemote(ProxyEvent pe) {
  }

  public void connectingToRemote(ProxyEvent pe) {
  }

  public void connectedToRemote(ProxyEvent pe) {
  }

  /**
   * Each progress callback passes the event again. addTransaction skips events already listed but
   * still fires a refresh, so the download column is redrawn as each body chunk arrives.
   */
  public void receivedRequest(ProxyEvent pe) {
    activeTableModel.addTransaction(pe);
  }

  public void receivingRequestBody(ProxyEvent pe, byte[] bytes, int bytesRead) {
    activeTableModel.addTransaction(pe);
  }

  public void receivedResponseHeader(ProxyEvent pe) {
    activeTableModel.addTransaction(pe);
  }

  public void receivingResponseBody(ProxyEvent pe, byte[] bytes, int bytesRead) {
    activeTableModel.addTransaction(pe);
  }

  public void receivedResponse(ProxyEvent pe) {
    activeTableModel.addTransaction(pe);
  }

  public void webSocketEstablished(ProxyEvent pe) {
  }

  public void receivingRequestWebSocketMessage(ProxyEvent pe, WebSocketMessage msg) {
  }

  public void receivingResponseWebSocketMessage(ProxyEvent pe, WebSocketMessage msg) {
  }

  public void requestWebSocketMessageParsingAborted(ProxyEvent pe) {
  }

  public void responseWebSocketMessageParsingAborted(ProxyEvent pe) {
  }

  /**
   * Each of these four callbacks drops the row. Removing an event that is not listed leaves the
   * list unchanged, but a refresh is still fired.
   */
  public void transactionComplete(ProxyEvent pe) {
    activeTableModel.removeTransaction(pe);
  }

  public void transactionException(ProxyEvent pe) {
    activeTableModel.removeTransaction(pe);
  }

  public void transactionBlocked(ProxyEvent pe) {
    activeTableModel.removeTransaction(pe);
  }

  public void cancelTransaction(ProxyEvent pe) {
    activeTableModel.removeTransaction(pe);
  }

    /**
     * Holds the events in arrival order behind three visible columns. Column -1 lies outside
     * getColumnCount and returns the raw event, which is how the popup listener finds the
     * transaction under the pointer.
     */
    static class ActiveTableModel extends AbstractTableModel {
      private final BaseFlag formatter = new NumberFormatter();
      private final ArrayList<ProxyEvent> transactions = new ArrayList<ProxyEvent>();

      public synchronized int getRowCount() {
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

      /**
       * Removals from other callbacks can shrink the list between the table's row count and its
       * cell reads, so an out-of-range row yields null instead of throwing.
       */
      public synchronized Object getValueAt(int row, int column) {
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
            // When a response header exists, its Content-Length is taken as the total; without a
            // header the total is -1. A total of zero or less falls back to showing only the bytes
            // received. Example: with 512 of 2048 bytes received, the cell shows the formatted 512
            // / 2048 (25%).
            long responseBodySize = pe.getResponseHeader() != null ? pe.getResponseHeader().getLongField("Content-Length") : -1;
            if (responseBodySize > 0) {
              return formatter.format(pe.getResponseSize()) + " / " + formatter.format(responseBodySize) + " (" + Math.round(100.0 * pe.getResponseSize() / responseBodySize) + "%)";
            } else {
              return formatter.format(pe.getResponseSize());
            }
        }
        return null;
      }

      /**
       * The contains check is a linear scan, and it keeps each in-flight event to a single row.
       */
      public synchronized void addTransaction(ProxyEvent pe) {
        if (!transactions.contains(pe)) {
          transactions.add(pe);
        }
        fireChangedOnEventThread();
      }

      public synchronized void removeTransaction(ProxyEvent pe) {
        transactions.remove(pe);
        fireChangedOnEventThread();
      }

      /**
       * Rows change on proxy threads; the table hears of it on the event thread.
       */
      private void fireChangedOnEventThread() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            fireTableDataChanged();
          }
        });
      }
    }
}
