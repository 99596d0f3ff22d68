/*
 * Builds the form for one throttle setting: bandwidth, utilisation, latency, MTU, reliability,
 * stability and quality-range fields beneath a preset drop-down, with Add and Remove Preset
 * buttons. setSettings fills the fields and then selects the preset whose values match them, while
 * getSettings parses the fields back through the owner panel's range checks and throws
 * SettingsException on the first bad value. All ten fields share one document listener and the
 * drop-down has an item listener, both given this form and its owner. While updating is true,
 * syncPresetSelection returns at once, so writing the fields does not start matching halfway
 * through. Which buttons are enabled follows the selected preset: a permanent preset allows
 * neither, any other preset allows only Remove, and no selection allows only Add.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class ThrottleConfigurationPanel
{
   private final JPanel panel;
   // suppresses preset syncing while the fields are being filled in
   boolean updating;
   private final JButton removeButton;
   final JButton addButton;
   private final JTextField bandwidthDownField;
   private final JTextField bandwidthUpField;
   private final JTextField utilisationDownField;
   private final JTextField utilisationUpField;
   private final JTextField latencyField;
   private final JTextField stabilityField;
   private final JTextField mtuField;
   private final JTextField lowQualityField;
   private final JTextField highQualityField;
   private final JTextField reliabilityField;
   /**
    * Holds ThrottlePreset items; a null selection means the current field values match no preset
    * or cannot be parsed.
    */
   final JComboBox<ThrottlingConfiguration.ThrottlePreset> presetComboBox;
   /**
    * Supplies number formatting for the bandwidth fields, parsing with range checks for every
    * field, and the lookup of a preset matching a setting.
    */
   final ThrottleSettingsPanel ownerPanel;

   public ThrottleConfigurationPanel(ThrottleSettingsPanel ownerPanel)
   {
      this.ownerPanel = ownerPanel;
      bandwidthDownField = new JTextField(7);
      bandwidthUpField = new JTextField(7);
      utilisationDownField = new JTextField(7);
      utilisationUpField = new JTextField(7);
      latencyField = new JTextField(7);
      stabilityField = new JTextField(7);
      mtuField = new JTextField(7);
      // The two quality bounds share one layout cell side by side, so they are given narrower
      // fields than the rest.
      lowQualityField = new JTextField(3);
      highQualityField = new JTextField(3);
      reliabilityField = new JTextField(7);

      presetComboBox = new JComboBox<>();
      presetComboBox.addItemListener(new ThrottlePresetItemListener(this, ownerPanel));
      // A single listener instance serves every text field, so an edit in any of them is handled
      // the same way.
      var documentListener = new ThrottleDocumentListener(this, ownerPanel);

      bandwidthDownField.getDocument().addDocumentListener(documentListener);
      utilisationDownField.getDocument().addDocumentListener(documentListener);
      bandwidthUpField.getDocument().addDocumentListener(documentListener);
      utilisationUpField.getDocument().addDocumentListener(documentListener);
      latencyField.getDocument().addDocumentListener(documentListener);
      reliabilityField.getDocument().addDocumentListener(documentListener);
      mtuField.getDocument().addDocumentListener(documentListener);
      stabilityField.getDocument().addDocumentListener(documentListener);
      lowQualityField.getDocument().addDocumentListener(documentListener);
      highQualityField.getDocument().addDocumentListener(documentListener);

      addButton = new JButton("Add Preset");
      addButton.addActionListener(new AddThrottlePresetAction(this, ownerPanel));
      removeButton = new JButton("Remove Preset");
      removeButton.addActionListener(new RemoveThrottlePresetAction(this, ownerPanel));

      // A bare wrap wraps after the three declared columns (label, download, upload); rows that
      // use only two cells end with an explicit wrap.
      panel = new EnableAwareJPanel(new MigLayout("wrap,fillx,ins 0", "[label][fill][fill]"));
      var job = new EnableAwareJLabel("Throttle preset:", presetComboBox);
      job.setToolTipText("Set the throttle configuration based on preset connection characteristics.");

      panel.add(job);
      panel.add(presetComboBox, "span");
      // skip leaves the label column empty, so the Download and Upload headings sit above the two
      // bandwidth and utilisation field columns.
      panel.add(new EnableAwareJLabel("Download", bandwidthDownField), "skip");
      panel.add(new EnableAwareJLabel("Upload", bandwidthUpField));
      panel.add(new EnableAwareJLabel("Bandwidth (kbps):", bandwidthDownField));
      panel.add(bandwidthDownField);
      panel.add(bandwidthUpField);
      panel.add(new EnableAwareJLabel("Utilisation (%):", utilisationDownField));
      panel.add(utilisationDownField);
      panel.add(utilisationUpField);
      panel.add(new EnableAwareJLabel("Round-trip latency (ms):", latencyField));
      panel.add(latencyField, "wrap");
      panel.add(new EnableAwareJLabel("MTU (bytes):", mtuField));
      panel.add(mtuField, "wrap");
      panel.add(new EnableAwareJLabel("Reliability (%):", "Likelihood a connection will fail completely", reliabilityField));
      panel.add(reliabilityField, "wrap");
      panel.add(new EnableAwareJLabel("Stability (%):", "Likelihood a connection will be unstable", stabilityField));
      panel.add(stabilityField, "wrap");
      panel.add(new EnableAwareJLabel("Unstable quality range (%):", "The quality range for unstable connections", lowQualityField));
      // split 2 puts the low and high fields together in the single download-column cell, forming
      // a low-high pair.
      panel.add(lowQualityField, "split 2");
      panel.add(highQualityField, "wrap");
      // split 2 with span places both buttons in one cell across the whole row, centred, and wmin
      // button gives each at least MigLayout's button minimum width.
      panel.add(addButton, "split 2, span, center, wmin button");
      panel.add(removeButton, "wmin button");
      // At construction the drop-down is still empty, so its selection is null and, if the panel
      // is enabled, only Add is enabled.
      updateButtons();
   }

   /**
    * Replaces all items with the built-in PRESETS in their order; a maximum row count equal to the
    * item count lets the list open without a scroll bar.
    */
   public final void loadPresets()
   {
      presetComboBox.removeAllItems();
      for (var preset : ThrottlingConfiguration.PRESETS)
      {
         presetComboBox.addItem(preset);
      }
      presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
   }

   /**
    * The new preset goes at the end of the list, and the row count grows so it stays visible
    * without scrolling.
    */
   public final void addPreset(ThrottlingConfiguration.ThrottlePreset preset)
   {
      presetComboBox.addItem(preset);
      presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
   }

   public final void removePreset(Object preset)
   {
      presetComboBox.removeItem(preset);
      presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
   }

   public final JPanel getPanel()
   {
      return panel;
   }

   /**
    * finally clears updating even if filling a field throws, and the matching runs only after the
    * flag is cleared because syncPresetSelection would otherwise return at once.
    */
   public final void setSettings(ThrottlingConfiguration.ThrottleSetting settings)
   {
      updating = true;
      try
      {
         populateFields(settings);
      }
      finally
      {
         updating = false;
      }
      syncPresetSelection();
   }

   private void populateFields(ThrottlingConfiguration.ThrottleSetting settings)
   {
      // Bandwidths are doubles and go through the owner's formatter, whereas the integer values
      // use their plain decimal form, for example a latency of 100 shows as "100".
      bandwidthDownField.setText(ThrottleSettingsPanel.formatNumberForField(ownerPanel, settings.getBandwidthDown()));
      bandwidthUpField.setText(ThrottleSettingsPanel.formatNumberForField(ownerPanel, settings.getBandwidthUp()));
      utilisationDownField.setText(settings.getUtilisationDown() + "");
      utilisationUpField.setText(settings.getUtilisationUp() + "");
      latencyField.setText(settings.getLatency() + "");
      reliabilityField.setText(settings.getReliability() + "");
      mtuField.setText(settings.getMtu() + "");
      stabilityField.setText(settings.getStability() + "");
      lowQualityField.setText(settings.getLowQuality() + "");
      highQualityField.setText(settings.getHighQuality() + "");
   }

   public final ThrottlingConfiguration.ThrottleSetting getSettings() throws SettingsException
   {
      var throttlingSettings = new ThrottlingConfiguration.ThrottleSetting();
      readSettings(throttlingSettings);
      return throttlingSettings;
   }

   /**
    * Fields are read in the order below and the first one that fails throws, after the earlier
    * values have already been set on the given object; the first argument names the field being
    * checked.
    */
   final void readSettings(ThrottlingConfiguration.ThrottleSetting throttlingSettings) throws SettingsException
   {
      throttlingSettings.setBandwidthDown(ownerPanel.prefToDouble("Download Bandwidth", bandwidthDownField.getText(), true));
      throttlingSettings.setBandwidthUp(ownerPanel.prefToDouble("Upload Bandwidth", bandwidthUpField.getText(), true));
      // Percentages are bounded 0 to 100, while latency and MTU accept any value from 0 up to the
      // largest int.
      throttlingSettings.setUtilisationDown(ownerPanel.prefToInt("Download Utilisation", utilisationDownField.getText(), 0, 100));
      throttlingSettings.setUtilisationUp(ownerPanel.prefToInt("Upload Utilisation", utilisationUpField.getText(), 0, 100));
      throttlingSettings.setLatency(ownerPanel.prefToInt("Latency", latencyField.getText(), 0, Integer.MAX_VALUE));
      throttlingSettings.setReliability(ownerPanel.prefToInt("Reliability", reliabilityField.getText(), 0, 100));
      throttlingSettings.setMtu(ownerPanel.prefToInt("MTU", mtuField.getText(), 0, Integer.MAX_VALUE));
      throttlingSettings.setStability(ownerPanel.prefToInt("Stability", stabilityField.getText(), 0, 100));
      throttlingSettings.setLowQuality(ownerPanel.prefToInt("Low Quality", lowQualityField.getText(), 0, 100));
      throttlingSettings.setHighQuality(ownerPanel.prefToInt("High Quality", highQualityField.getText(), 0, 100));
   }

   /**
    * Returns early while the panel is disabled, so the buttons keep their last state; a selected
    * item that is neither a preset nor null also leaves them unchanged.
    */
   final void updateButtons()
   {
      if (!panel.isEnabled())
      {
         return;
      }

      var selectedPreset = presetComboBox.getSelectedItem();
      if (selectedPreset instanceof ThrottlingConfiguration.ThrottlePreset)
      {
         if (selectedPreset instanceof ThrottlingConfiguration.PermanentThrottlePreset)
         {
            removeButton.setEnabled(false);
            addButton.setEnabled(false);
         }
         else
         {
            removeButton.setEnabled(true);
            addButton.setEnabled(false);
         }
      }
      else if (selectedPreset == null)
      {
         removeButton.setEnabled(false);
         addButton.setEnabled(true);
      }
   }

   /**
    * Reads the fields into a fresh setting and selects the preset the owner finds for it; no
    * match, or a field that fails to parse, clears the selection to null.
    */
   protected final void syncPresetSelection()
   {
      if (updating)
         return;

      // Holding updating during setSelectedItem means that any call back into this method while
      // the selection changes returns at once.
      updating = true;
      try
      {
         var settings = getSettings();
         var preset = ThrottleSettingsPanel.findMatchingPreset(ownerPanel, settings);
         if (preset != null)
         {
            presetComboBox.setSelectedItem(preset);
         }
         else
         {
            presetComboBox.setSelectedItem(null);
         }
      }
      catch (SettingsException sEx)
      {
         presetComboBox.setSelectedItem(null);
      }
      finally
      {
         updating = false;
      }
   }
}
