/*
 * Table initialiser for the client certificate table that widens columns 1 and 2 when the table is
 * set up.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class ClientSSLTableCallback implements TableInitializer {
    private ClientSSLCertificatesSettingsPanel panel;

    ClientSSLTableCallback(ClientSSLCertificatesSettingsPanel panel) {
    }

    @Override
    public final void configure(JTable table) {
        // JTable column indexes start at zero, so the first column keeps its width.
        ContainerUtils.growColumnsWidth(table, new int[]{ 1, 2 }, 5);
    }
}
