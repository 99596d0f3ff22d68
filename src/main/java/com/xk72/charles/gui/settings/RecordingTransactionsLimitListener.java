/*
 * Keeps the maximum-transactions field enabled only while the transaction-limit check box is
 * ticked. On every item event it reads the box's current state rather than the state carried by
 * the event.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class RecordingTransactionsLimitListener implements ItemListener {
    private RecordingSettingsPanel recordingPanel;
    private RecordingSettingsPanel.LimitsPanel limitsPanel;

    RecordingTransactionsLimitListener(RecordingSettingsPanel.LimitsPanel limitsPanel, RecordingSettingsPanel recordingSettingsPanel) {
        this.limitsPanel = limitsPanel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        this.limitsPanel.fMaxTransactions.setEnabled(this.limitsPanel.cbLimit.isSelected());
    }
}
