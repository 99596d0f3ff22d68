/*
 * Modal dialog that collects a registered name and a license key. Cancel and Escape close it.
 * Register, which is also the default button for Enter, passes control to the submit listener.
 * That listener reads the two text fields directly, which is why they are package-visible.
 */
package com.xk72.charles.gui.frames;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class RegisterFrame extends JDialog {
  final JTextField tName;
  final JTextField tSerial;
  private final JButton bRegister;
  private final JButton bCancel;

  public RegisterFrame(Frame offsetFromFrame) {
    super(offsetFromFrame, true);

    this.setTitle("Register Charles");

    tName = new JTextField(20);
    tSerial = new JTextField(20);
    bRegister = new JButton("Register");
    bCancel = new JButton("Cancel");

    Container c = getContentPane();
    // Lays out two columns, labels and then fields that fill and grow. wrap starts a new row after
    // every second component.
    c.setLayout(new MigLayout("wrap,fill", "[label][fill,grow]"));
    c.add(new JLabel("Registered Name:"));
    c.add(tName);
    c.add(new JLabel("License Key:"));
    c.add(tSerial);

    // Both buttons share the last row, which spans both columns and is centred. The tags let the
    // layout order cancel and OK by platform convention.
    c.add(bCancel, "tag cancel,split 2,span,center");
    c.add(bRegister, "tag ok");

    bCancel.addActionListener(new RegisterCancelListener(this));
    bRegister.addActionListener(new RegisterSubmitListener(this));

    pack();

    // The dialog is placed 20 pixels right of and below the owner's corner; with no owner it keeps
    // its default location.
    if (offsetFromFrame != null) {
      Point p = new Point(offsetFromFrame.getLocation());
      p.translate(20, 20);

      setLocation(p);
    }

    getRootPane().setDefaultButton(bRegister);
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
      }
    });
  }

  /**
   * Opens the dialog without an owner so it can be viewed on its own.
   */
  public static void main(String[] args) {
    RegisterFrame registerFrame = new RegisterFrame(null);
    registerFrame.setVisible(true);
  }
}
