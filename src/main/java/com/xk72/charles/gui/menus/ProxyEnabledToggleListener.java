/*
 * Wires a menu action to the proxy manager's throttling flag. On every click it reads the current
 * value through the shared context and writes back the negation.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyEnabledToggleListener implements ActionListener {
    private CharlesContext context;
    private ProxyMenu menu;

    ProxyEnabledToggleListener(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    /**
     * Flips throttling, so repeated clicks of the Start/Stop Throttling item alternate.
     */
    public final void actionPerformed(ActionEvent actionevent) {
        context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
    }
}
