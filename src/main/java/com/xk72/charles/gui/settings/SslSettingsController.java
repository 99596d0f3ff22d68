/*
 * Holds the SSL proxying, client certificate and server certificate settings panels and refreshes
 * all three with updateForm. The refresh runs once at construction and again on every action or
 * item event this controller receives. getPanels returns a new array each call, always in that
 * order, holding the same three panel instances.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public final class SslSettingsController implements ActionListener, ItemListener
{

    private final SSLProxyingPanel sslProxyingPanel= new SSLProxyingPanel();

    private final ClientSSLCertificatesSettingsPanel clientSslPanel= new ClientSSLCertificatesSettingsPanel();

    private final ServerSSLCertificateSettingsPanel serverSslPanel= new ServerSSLCertificateSettingsPanel();

    public SslSettingsController()
    {
        refreshPanels();
    }

    public final SettingsPanel[] getPanels()
    {
        return (new SettingsPanel[] {sslProxyingPanel, clientSslPanel, serverSslPanel});
    }

    @Override
    public final void actionPerformed(ActionEvent evt)
    {
        refreshPanels();
    }

    @Override
    public final void itemStateChanged( ItemEvent evt )
    {
        refreshPanels();
    }

    /**
     * Updates the panels in a fixed order: proxying first, then client certificates, then server
     * certificate.
     */
    private void refreshPanels()
    {
        sslProxyingPanel.updateForm();
        clientSslPanel.updateForm();
        serverSslPanel.updateForm();
    }
}
