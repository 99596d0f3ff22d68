/*
 * Toggles the Windows system proxy from a checkbox menu item, ignoring the event's own state and
 * reporting a failure to enable through ProxyMenu.
 */
package com.xk72.charles.gui;

import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class Win32ProxyToggleListener implements ItemListener {
  private CheckboxMenuItem menuItem;

  Win32ProxyToggleListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  public final void itemStateChanged(ItemEvent itemEvent) {
    if (!Win32ProxyManager.isEnabled()) {
      boolean proxySuccessful = ProxyIntegration.enableWindowsProxy();
      if (!proxySuccessful) {
        ProxyMenu.showInactiveProxyError();
      }
    } else {
      Win32ProxyManager.disableProxy();
    }

    // The checkbox is set from Win32ProxyManager after the attempt rather than from the event, so
    // it shows whatever state the manager reports.
    menuItem.setState(Win32ProxyManager.isEnabled());
  }
}
