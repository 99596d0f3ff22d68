package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Explains how to trust the root certificate on a device that uses this proxy over the network.
 */
final class RemoteDeviceCertificateHelpAction extends AbstractAction {
    private final HelpMenu menu;

    RemoteDeviceCertificateHelpAction(HelpMenu menu, String name) {
        super(name);
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CharlesContext.getInstance().info("Install Root Certificate",
                "Configure your device to use this computer as its HTTP proxy on " + HelpMenu.access$000(menu) + ".\n\n"
                        + "Then save the root certificate (Help > SSL Proxying > Save Charles Root Certificate), copy it to the device "
                        + "and install it there as a trusted certificate authority.");
    }
}
