/*
 * When the callback receives true, it marks the transaction-limit warning as already shown in the
 * user interface configuration and saves the configuration at once. A value of false changes
 * nothing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BooleanChangeCallback;

final class LimitsWarningCallback implements BooleanChangeCallback {

    private RecordingSettingsPanel.LimitsPanel limitsPanel;

    LimitsWarningCallback(RecordingSettingsPanel.LimitsPanel limitsPanel) {
    }

    @Override
    public final void setSavePrompt(boolean state) {
        if (state == true) {
            CharlesContext ctx = CharlesContext.getInstance();
            ctx.getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.transactions", true);
            ctx.saveConfig();
        }
    }
}
