/*
 * Once the protocols table selection settles, loads the proxy of the selected row into the form
 * and then refreshes the form.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ProxyProtocolSelectionListener implements ListSelectionListener {

    private ExternalProxySettingsPanel panel;

    ProxyProtocolSelectionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events while the selection is still changing, so the form loads
        // once.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int rsRow = this.panel.protocolsTable.getSelectedRow();
        // A row of -1 means nothing is selected, and the form then keeps its last values.
        if (rsRow != -1) {
            this.panel.loadProxy(rsRow);
            this.panel.updateForm();
        }
    }
}
