package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import javax.swing.JToggleButton;

/**
 * Check mark of the External Proxy Settings item: it shows whether the external proxies are on;
 * clicking the item opens the settings instead of changing it.
 */
final class ExternalProxyEnabledModel extends JToggleButton.ToggleButtonModel {
    private final CharlesContext ctx;
    private final ProxyMenu menu;

    ExternalProxyEnabledModel(ProxyMenu menu, CharlesContext ctx) {
        this.menu = menu;
        this.ctx = ctx;
    }

    @Override
    public boolean isSelected() {
        return ctx.getConfiguration().getExternalProxyConfiguration().isEnabled();
    }
}
