/*
 * Builds a modeless help dialog: a wrapped, read-only text area in a scroll pane sits above a
 * Close button. Callers construct it and then fill it through setBody. Closing it with the button
 * or the window frame disposes it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a help text with a Close button.
 */
public class HelpJDialog extends JDialog {
   private final JTextArea body;

   public HelpJDialog(Window owner, String title) {
      // MODELESS keeps the owner window usable while the help text stays open.
      super(owner, title, ModalityType.MODELESS);
      body = new JTextArea();
      body.setEditable(false);
      body.setLineWrap(true);
      // Wrapping at word boundaries keeps the text within the viewport width, so only vertical
      // scrolling is needed.
      body.setWrapStyleWord(true);
      body.setFont(UIUtils.getFontFor("TextArea"));
      body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      JScrollPane scrollPane = new JScrollPane(body);
      // This preferred size, not the text length, decides the size that pack gives the dialog.
      scrollPane.setPreferredSize(new Dimension(480, 320));

      JButton closeButton = new JButton(new AbstractAction("Close") {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });
      JPanel buttons = new JPanel();
      buttons.add(closeButton);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(scrollPane, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      // As the default button, Close also answers Enter.
      getRootPane().setDefaultButton(closeButton);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // Pack runs first so the dialog's size is known when it is centred on the owner.
      pack();
      setLocationRelativeTo(owner);
   }

   public void setBody(String text) {
      body.setText(text);
      // Moving the caret back to 0 scrolls to the top; otherwise the view follows the caret to the
      // end of the new text.
      body.setCaretPosition(0);
   }
}
