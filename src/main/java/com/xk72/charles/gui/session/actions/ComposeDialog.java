/*
 * Dialog that collects a URL, method, content type and protocol version and hands them to the
 * AbstractComposeAction given at construction. Compose goes through OkButtonListener, which
 * validates the URL with tryParseURL and only then calls sendRequest and closes the dialog; Cancel
 * just closes it. MethodComboListener enables the content type box for POST and PUT, and
 * sendRequest passes a content type only while that box is enabled. The combo fields are
 * package-visible so these listeners can reach them.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.lib.UrlUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ComposeDialog extends PackAwareJDialog {
  private static Logger log;
  final AbstractComposeAction composeAction;
  private final JTextField input;
  final JComboBox<String> method;
  final JComboBox<String> contentType;
  final JComboBox<String> protocolVersion;
  private final JButton okButton;

  static {
    Logger.getLogger("com.xk72.charles.gui.settings.ComposeDialog");
  }

  public ComposeDialog(Frame owner, AbstractComposeAction composeAction) {
    super(owner, "Compose Request");
    this.composeAction = composeAction;

    input = new JTextField(20);

    String urlText = "http://";
    input.setText(urlText);

    method = new JComboBox<String>(new String[]{"GET", "POST", "PUT", "DELETE", "HEAD", "TRACE"});
    contentType = new JComboBox<String>(new String[]{"application/x-www-form-urlencoded", "multipart/form-data; boundary=********", "text/plain", "text/xml", "text/json", "text/javascript"});
    protocolVersion = new JComboBox<String>(new String[]{"HTTP/1.0", "HTTP/1.1", "HTTP/2.0"});
    okButton = new JButton("Compose");

    Container content = getContentPane();
    content.setLayout(LayoutFactory.dialogLayout());

    JPanel panel = new JPanel(LayoutFactory.columnLayout(500));
    content.add(panel, "push, grow");

    JPanel urlPanel = new JPanel(LayoutFactory.labelLayout(null));
    panel.add(urlPanel);

    urlPanel.add(new JLabel("URL:"));
    urlPanel.add(input);

    // An editable combo lets the user type a method that is not in the list.
    method.setEditable(true);
    method.addItemListener(new MethodComboListener(this));

    urlPanel.add(new JLabel("Method:"));
    urlPanel.add(method);

    contentType.setEditable(true);
    // The box starts disabled because the first method, GET, sends no body; MethodComboListener
    // enables it for POST and PUT.
    contentType.setEnabled(false);

    urlPanel.add(new JLabel("Content type:"));
    urlPanel.add(contentType);

    protocolVersion.setSelectedItem("HTTP/1.1");
    protocolVersion.setEditable(true);

    urlPanel.add(new JLabel("Protocol version:"), "label");
    urlPanel.add(protocolVersion, "growx");

    okButton.addActionListener(new OkButtonListener(this));

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new CancelButtonListener(this));

    JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
    buttonPanel.add(cancelButton, "tag cancel, split");
    buttonPanel.add(okButton, "tag ok");
    content.add(buttonPanel, "gaptop u");

    // Pressing Enter triggers Compose.
    getRootPane().setDefaultButton(okButton);

    DialogPlacement.trackLocation(this);
    DialogPlacement.restoreLocation(this);
    setResizable(true);

    // pack sizes the dialog before setLocationRelativeTo positions it using that size.
    pack();

    setLocationRelativeTo(getOwner());
  }

  void closeDialog() {
    dispose();
  }

  /**
   * Expects a URL already checked by tryParseURL.
   */
  void sendRequest(URL url) {
    // force value commit
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // A synthetic FOCUS_LOST makes the focused editable field or combo commit the text being
    // typed, so the getSelectedItem calls below read it.
    if (focusOwner != null) {
      focusOwner.dispatchEvent(new FocusEvent(focusOwner, FocusEvent.FOCUS_LOST, false, null));
    }

    // The content type is null unless the box is enabled, and compose then leaves out the
    // Content-Type header.
    composeAction.compose(url,
        (String) method.getSelectedItem(),
        contentType.isEnabled() ? (String) contentType.getSelectedItem() : null,
        (String) protocolVersion.getSelectedItem());
  }

  /**
   * Returns an http or https URL, or null after error feedback that selects the text and focuses
   * the field for retyping.
   */
  protected URL tryParseURL() {
    String text = input.getText();
    if (text != null && text.length() > 0) {
      try {
        if (!text.contains("://") && !text.startsWith("/")) {
          text = "http://" + text;
        }

        URI uri = new URI(text);
        if (uri.isAbsolute() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
          return UrlUtil.toUrl(uri);
        }
      } catch (Exception e) {
      }
    }

    // Empty input also ends here.
    UIManager.getLookAndFeel().provideErrorFeedback(input);
    input.selectAll();
    input.requestFocusInWindow();
    return null;
  }
}
