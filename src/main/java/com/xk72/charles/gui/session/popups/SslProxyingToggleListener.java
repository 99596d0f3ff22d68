/*
 * Toggles SSL proxying for one location each time a menu item fires, and rewrites the text of the
 * enable and disable items to match the new state.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.ssl.SslProxyingTool;
import com.xk72.net.Location;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class SslProxyingToggleListener implements ActionListener {

    private AbstractModelNodePopupMenu parentPopupMenu;
    private SslProxyingTool sslProxying;
    private Location location;
    private JMenuItem enableItem;
    private JMenuItem disableItem;

    SslProxyingToggleListener(AbstractModelNodePopupMenu parentPopupMenu, SslProxyingTool sslProxying, Location location, JMenuItem enableItem, JMenuItem disableItem) {
        this.sslProxying = sslProxying;
        this.location = location;
        this.enableItem = enableItem;
        this.disableItem = disableItem;
    }

    public final void actionPerformed(ActionEvent actionEvent) {
        // The current state is read from the tool on every click, so the listener keeps no state
        // of its own. A selected location is deselected and the labels switch to the disabled
        // wording, otherwise the reverse happens.
        if (sslProxying.isSelectedLocation(location)) {
            sslProxying.deselectLocation(location);

            enableItem.setText("Enable SSL Proxying");
            disableItem.setText("SSL Proxying: Disabled");
        } else {
            sslProxying.selectLocation(location);

            enableItem.setText("Disable SSL Proxying");
            disableItem.setText("SSL Proxying: Enabled");
        }
    }
}
