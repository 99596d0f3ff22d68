package com.xk72.charles.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Startup window showing the program name and the current startup step; a click closes it. An
 * unlicensed copy also shows it, with the shareware notice, before a transaction is displayed.
 */
public final class SplashWindow extends JWindow {
   /**
    * How long the shareware notice stays before the task runs: 5000 ms is 5 seconds.
    */
   private static final int NOTICE_MILLIS = 5000;

   private final JLabel statusLabel;

   SplashWindow() {
      this(null);
   }

   private SplashWindow(Window owner) {
      super(owner);
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBackground(Color.WHITE);
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(24, 24, 12, 24)));

      JLabel titleLabel = new JLabel("Charles", SwingConstants.CENTER);
      titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 36f));
      panel.add(titleLabel, BorderLayout.CENTER);

      // A single space keeps the label's height while no status is shown.
      statusLabel = new JLabel(" ", SwingConstants.CENTER);
      statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
      panel.add(statusLabel, BorderLayout.SOUTH);

      setContentPane(panel);
      setSize(new Dimension(540, 180));
      setLocationRelativeTo(owner);
      addMouseListener(new SplashCloseMouseListener(this));
   }

   /**
    * Shows the shareware notice over the parent window and runs the task once the notice time
    * has passed, whether or not the window was clicked away earlier.
    */
   public static void show(Window parent, final Runnable afterNotice) {
      final SplashWindow splashWindow = new SplashWindow(parent);
      splashWindow.showStatus("Unlicensed copy: if you continue using Charles you must pay the shareware fee.");
      splashWindow.setVisible(true);
      Timer timer = new Timer(NOTICE_MILLIS, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Runs on the event thread, as Swing Timer actions do. The close is repeated even if a
            // click already closed the window, and hiding and disposing twice does no harm.
            splashWindow.close();
            afterNotice.run();
         }
      });
      // One shot, so afterNotice runs once.
      timer.setRepeats(false);
      timer.start();
   }

   void showStatus(String message) {
      statusLabel.setText(message);
   }

   void close() {
      // Hidden before dispose, so the window leaves the screen at once and then releases its
      // native resources.
      setVisible(false);
      dispose();
   }
}
