/*
 * Callback for a boolean setting change. When the new state is true, it marks the recording limit
 * warning as warned in the user interface configuration and saves the configuration at once; false
 * does nothing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BooleanChangeCallback;

final class RecordingLimitWarningHandler implements BooleanChangeCallback {
   private RecordingSettingsPanel.LimitsPanel limitsPanel;

   RecordingLimitWarningHandler(RecordingSettingsPanel.LimitsPanel panel) {
   }

   @Override
   public final void setSavePrompt(boolean newState) {
      if (newState) {
         CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.messages", true);
         CharlesContext.getInstance().saveConfig();
      }
   }
}
