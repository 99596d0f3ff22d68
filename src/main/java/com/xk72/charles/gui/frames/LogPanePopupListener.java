/*
 * Right-click menu on the log pane that switches debug logging in the startup configuration. A
 * null logging level means debug is off, so the menu offers to enable it at the log frame's debug
 * level. Any non-null level, even one other than that debug level, makes the menu offer to disable
 * it by setting the level back to null. The menu is rebuilt on each trigger, so it always matches
 * the current level.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

final class LogPanePopupListener extends MouseAdapter {
  final StartupConfiguration startupConfiguration;
  private LogFrame logFrame;

  LogPanePopupListener(LogFrame lf, StartupConfiguration startupConfiguration) {
    this.startupConfiguration = startupConfiguration;
  }

  public final void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  public final void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  private void showPopupMenu(MouseEvent e) {
    JPopupMenu p = new JPopupMenu();
    Level loggingLevel = startupConfiguration.getLoggingLevel();
    if (loggingLevel == null) {

      p.add(new AbstractAction("Enable Debug Logging") {
        public void actionPerformed(ActionEvent e) {
          startupConfiguration.setLoggingLevel(LogFrame.DEBUG_LEVEL);
        }
      });
    } else {
      p.add(new AbstractAction("Disable Debug Logging") {
        public void actionPerformed(ActionEvent e) {
          startupConfiguration.setLoggingLevel(null);
        }
      });
    }

    p.show((Component) e.getSource(), e.getX(), e.getY());
  }
}
