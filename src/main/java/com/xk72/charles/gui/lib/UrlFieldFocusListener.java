/*
 * When the host field loses focus, parses its text as a URL and spreads the parts over the form:
 * host back into the host field, the port, and, per the two constructor flags, protocol, path and
 * query. Text that parseUrl rejects with MalformedURLException leaves every field unchanged.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.UrlUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlFieldFocusListener implements FocusListener {
  private LocationField form;
  private boolean updateProtocol;
  private boolean updatePathAndQuery;

  UrlFieldFocusListener(LocationField form, boolean updateProtocol, boolean updatePathAndQuery) {
    this.form = form;
    this.updateProtocol = updateProtocol;
    this.updatePathAndQuery = updatePathAndQuery;
  }

  public final void focusGained(FocusEvent e) {
  }

  public final void focusLost(FocusEvent e) {
    String s = form.hostField.getText();
    try {
      URL url = UrlUtil.parseUrl(s);
      if (updateProtocol) {
        form.protocolBox.setSelectedItem(url.getProtocol());
      }
      form.hostField.setText(url.getHost());
      form.portField.setText(url.getPort() != -1 ? ("" + url.getPort()) : null);
      if (updatePathAndQuery) {
        form.pathField.setText(url.getPath());
        form.queryField.setText(url.getQuery());
      }
    } catch (MalformedURLException mue) {
    }
  }

}
