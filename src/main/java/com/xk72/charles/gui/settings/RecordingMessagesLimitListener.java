/*
 * Keeps the maximum-messages field enabled only while the limit-messages check box is ticked. On
 * every item event it reads the box's current state rather than the state carried by the event.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class RecordingMessagesLimitListener implements ItemListener {

    private RecordingSettingsPanel recordingPanel;
    private RecordingSettingsPanel.LimitsPanel limitsPanel;

    RecordingMessagesLimitListener(RecordingSettingsPanel.LimitsPanel limitsPanel, RecordingSettingsPanel recordingSettingsPanel) {
        this.limitsPanel = limitsPanel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        this.limitsPanel.fMaxMessages.setEnabled(this.limitsPanel.cbLimitMessages.isSelected());
    }
}
