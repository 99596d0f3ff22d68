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
     * Flips the current state, so repeated clicks alternate between enabled and disabled.
     */
    public final void actionPerformed(ActionEvent actionevent) {
        context.getProxyManager().setProxyEnabled(!context.getProxyManager().isProxyEnabled());
    }
}
