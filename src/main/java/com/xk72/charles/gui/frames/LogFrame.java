/*
 * Savable panel that shows timestamped log lines in a read-only monospaced text area. Lines arrive
 * through println or, after attachToStdOutAndErr, through stream wrappers that copy whatever is
 * written to standard output and error into the pane. Both paths append while holding the text
 * area's lock. A popup on the pane toggles debug logging, and the shared clear action is rebound
 * to empty this pane when the panel's actions are switched in.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.ActionRegistry;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.TeeOutputStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogFrame extends SavableJPanel {
  public static final Level DEBUG_LEVEL = Level.FINE;

  /**
   * This timestamp pattern is shared with LogOutputStream, which stamps each stream line with it:
   * year/month/day, then 24-hour time.
   */
  final SimpleDateFormat sdf;
  final JTextArea logPane;

  public LogFrame(final String title) {
    super(title);

    sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    StartupConfiguration startupConfiguration = CharlesContext.getInstance().getConfiguration().getStartupConfiguration();

    logPane = new JTextArea();
    logPane.setEditable(false);
    UIUtils.styleTextComponent(logPane);
    logPane.setFont(UIUtils.getMonospacedFont());
    logPane.addMouseListener(new LogPanePopupListener(this, startupConfiguration));

    JScrollPane sp = new JScrollPane(logPane);
    UIUtils.removeBorder(sp);

    add(sp, BorderLayout.CENTER);

    setCloseAction(new AbstractAction("Close " + title) {
      public void actionPerformed(ActionEvent e) {
        try {
          setClosed(true);
        } catch (PropertyVetoException ex) {
          // the close was refused; the log stays open
        }
      }
    });
  }

  public Component getInitialFocusComponent() {
    return logPane;
  }

  /**
   * Each line starts with the current time and a tab and ends with a newline.
   */
  public void println(String s) {
    synchronized (logPane) {
      logPane.append(sdf.format(new Date()) + "\t" + s + "\n");
    }
  }

  /**
   * The current streams are wrapped rather than replaced, so output keeps going to them as well as
   * to this pane. Each call adds another layer of wrapping.
   */
  public void attachToStdOutAndErr() {
    System.setOut(new PrintStream(new TeeOutputStream(System.out, new LogOutputStream(this))));
    System.setErr(new PrintStream(new TeeOutputStream(System.err, new LogOutputStream(this))));
  }

  protected void saveToFile(File file) {
    // log messages can't be saved
  }

  public void switchActions(ActionRegistry jeb) {
    super.switchActions(jeb);
    jeb.getAction("clear").setDelegate(new AbstractAction("Clear " + getTitle()) {
      public void actionPerformed(ActionEvent e) {
        logPane.setText("");
      }
    });
  }
}
