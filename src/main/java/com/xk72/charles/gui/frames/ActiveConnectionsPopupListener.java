/*
 * Adds a right-click Terminate menu to the active connections table. The menu opens on press or
 * release, whichever one the platform reports as the popup trigger. It acts on the row under the
 * pointer, whose event it fetches through the model's hidden column -1.
 */
package com.xk72.charles.gui.frames;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyEventStatus;
import com.xk72.proxy.http.ConnectionGuard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

final class ActiveConnectionsPopupListener extends MouseAdapter {
  private ActiveConnectionsFrame frame;

  ActiveConnectionsPopupListener(ActiveConnectionsFrame frame) {
  }

  public final void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
      e.consume();
    }
  }

  public final void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
      e.consume();
    }
  }

  private void showPopupMenu(final MouseEvent e) {
    final JTable table = (JTable) e.getSource();
    final int rt = table.rowAtPoint(e.getPoint());
    // A click below the last row gives -1, so no menu appears.
    if (rt < 0) {
      return;
    }
    final ProxyEvent pe = ((ProxyEvent) table.getValueAt(rt, -1));

    JPopupMenu p = new JPopupMenu();

    p.add(new AbstractAction("Terminate") {
      public void actionPerformed(ActionEvent e) {
        // Completed or failed transactions are left alone. Otherwise the action closes the event's
        // channel guard, and if there is no guard it does nothing.
        if (pe.getStatus() != ProxyEventStatus.COMPLETE && pe.getStatus() != ProxyEventStatus.EXCEPTION) {
          ConnectionGuard cc = pe.getInterruptableChannel();
          if (cc != null) {
            cc.close();
          }
        }
      }
    });

    p.show((Component) e.getSource(), e.getX(), e.getY());
  }
}
