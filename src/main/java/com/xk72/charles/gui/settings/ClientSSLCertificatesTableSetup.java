/*
 * Sets up the client SSL certificates table by passing it to ContainerUtils.growColumnsWidth with
 * column indexes 1 and 2 and an extra argument of 5, so those two columns are widened together.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

class ClientSSLCertificatesTableSetup implements TableInitializer {
    ClientSSLCertificatesSettingsPanel certificatesPanel;

    ClientSSLCertificatesTableSetup(ClientSSLCertificatesSettingsPanel certificatesPanel) {
    }

    @Override
    public void configure(JTable table) {
        ContainerUtils.growColumnsWidth(table, new int[] {1, 2}, 5);
    }
}
