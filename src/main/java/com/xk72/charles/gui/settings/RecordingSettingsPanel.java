/*
 * Builds the three recording settings pages (size and history limits, hosts to record, hosts to
 * ignore), all editing one RecordingConfiguration. The outer class creates each page with a
 * reference back to itself, which lets any page reach its siblings. Exporting starts from a fresh
 * configuration that each page fills with its own fields. Importing pushes one configuration into
 * all three pages. On the limits page, a disabled request limit is stored as 0 and a disabled
 * WebSocket message limit as -1.
 */
package com.xk72.charles.gui.settings;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.ListUtils;
import java.util.Collections;
import java.util.List;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

/**
 * Holds the three pages so that any one of them can run export or import across all of them.
 */
public final class RecordingSettingsPanel {
    final RecordingSettingsPanel.LimitsPanel limitsPanel;
    final RecordingSettingsPanel.ExcludePanel excludePanel;
    final RecordingSettingsPanel.IncludePanel includePanel;

    /**
     * The pages are built in order: limits, exclude, include. Each constructor only stores the
     * back reference and does not read its siblings, so the order is not significant.
     */
    public RecordingSettingsPanel() {
        limitsPanel  = new RecordingSettingsPanel.LimitsPanel(this);
        excludePanel = new RecordingSettingsPanel.ExcludePanel(this);
        includePanel = new RecordingSettingsPanel.IncludePanel(this);
    }

    /**
     * The returned order (limits, include, exclude) differs from the construction order and sets
     * the order in which the pages are shown.
     */
    public final SettingsPanel[] getPanels() {
        return new SettingsPanel[] { limitsPanel, includePanel, excludePanel };
    }

    /**
     * Lists the location patterns whose traffic is recorded, kept in the configuration's
     * record-hosts setting.
     */
    static class IncludePanel extends RecordingSettingsPanel.AbstractRecordingSettingsPanel {
        private final LocationsTableHelper includeTable;

        final RecordingSettingsPanel settingsPanel;

        public IncludePanel(RecordingSettingsPanel settingsPanel) {
            super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.include.name"));
            this.settingsPanel = settingsPanel;

            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.include.help"));

            includeTable = new LocationsTableHelper();
            includeTable.setTitle(ctx.getBundle().getString("settings.recording.include.blurb"));
            includeTable.addTo(this);
        }

        @Override
        protected void getPanelConfiguration(RecordingConfiguration config) {
            // Whatever rows the table holds become the record-hosts patterns; an empty table gives
            // an empty pattern configuration.
            List includeHosts = includeTable.getModel().getRows();
            config.setRecordHosts(new LocationPatternConfiguration(includeHosts));
        }

        @Override
        protected void setPanelConfiguration(RecordingConfiguration config) {
            // The list from ListUtils.copyList is what gets sorted, not the list returned by
            // getLocationPatterns, and the table then shows the patterns in
            // LocationPatternComparator order.
            List recordHosts = ListUtils.copyList(config.getRecordHosts().getLocationPatterns());
            Collections.sort(recordHosts, new LocationPatternComparator());
            includeTable.getModel().setRows(recordHosts);
        }
    }

    /**
     * The counterpart of IncludePanel, with the same logic applied to the configuration's
     * ignore-hosts setting.
     */
    static class ExcludePanel extends RecordingSettingsPanel.AbstractRecordingSettingsPanel {
        private final LocationsTableHelper excludeTable;

        final RecordingSettingsPanel settingsPanel;

        public ExcludePanel(RecordingSettingsPanel settingsPanel) {
            super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));
            this.settingsPanel = settingsPanel;

            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.help"));

            excludeTable = new LocationsTableHelper();
            excludeTable.setTitle(ctx.getBundle().getString("settings.recording.exclude.blurb"));
            excludeTable.addTo(this);
        }

        @Override
        protected void getPanelConfiguration(RecordingConfiguration config) {
            config.setIgnoreHosts(new LocationPatternConfiguration(excludeTable.getModel().getRows()));
        }

        @Override
        protected void setPanelConfiguration(RecordingConfiguration config) {
            List excludeHosts = ListUtils.copyList(config.getIgnoreHosts().getLocationPatterns());
            Collections.sort(excludeHosts, new LocationPatternComparator());
            excludeTable.getModel().setRows(excludeHosts);
        }
    }

    /**
     * Shared base for the three pages. Its import and export go through the outer panel's
     * references, so all pages are read or written together whichever page starts the action.
     */
    abstract static class AbstractRecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
        final RecordingSettingsPanel settingsPanel;

        public AbstractRecordingSettingsPanel(RecordingSettingsPanel settingsPanel, String title) {
            super(title);
            this.settingsPanel = settingsPanel;
        }

        /**
         * Each page sets only its own properties on the new configuration, so the order of the
         * three calls does not change the result.
         */
        @Override
        public RecordingConfiguration getExportConfiguration() {
            RecordingConfiguration config = newConfiguration();
            settingsPanel.limitsPanel.getPanelConfiguration(config);
            settingsPanel.excludePanel.getPanelConfiguration(config);
            settingsPanel.includePanel.getPanelConfiguration(config);
            return config;
        }

        @Override
        public void setImportedConfiguration(RecordingConfiguration config) {
            settingsPanel.limitsPanel.setPanelConfiguration(config);
            settingsPanel.excludePanel.setPanelConfiguration(config);
            settingsPanel.includePanel.setPanelConfiguration(config);
        }

        @Override
        protected RecordingConfiguration getConfiguration() {
            // The current recording configuration comes from the application's configuration held
            // by the context.
            return ctx.getConfiguration().getRecordingConfiguration();
        }

        @Override
        protected RecordingConfiguration newConfiguration() {
            return new RecordingConfiguration();
        }

        @Override
        protected void configurationUpdated() {

        }
    }

    /**
     * Edits the recording size limit and the optional caps on recorded requests and WebSocket
     * messages. It checks them before saving and shows a one-time warning when a cap is newly
     * turned on.
     */
    static class LimitsPanel extends RecordingSettingsPanel.AbstractRecordingSettingsPanel {
        /**
         * Keys checked through alreadyWarned so that each warning dialog is shown at most once per
         * user.
         */
        private final static String transactionLimitWarningKey = "recording.limit.transactions";
        private final static String messageLimitWarningKey = "recording.limit.messages";

        final JCheckBox cbLimit = new JCheckBox("Limit recording history");
        /**
         * Records whether the request cap was already on when the configuration was loaded, so the
         * warning is shown only when the user newly enables it.
         */
        private boolean initialLimit = false;

        final JCheckBox cbLimitMessages = new JCheckBox("Limit WebSocket transaction history");
        private boolean initialLimitMessages = false;

        private final JTextField fLimit = new JTextField(4);
        final JTextField fMaxTransactions = new JTextField(4);
        final JTextField fMaxMessages = new JTextField(4);

        final RecordingSettingsPanel settingsPanel;

        public LimitsPanel(RecordingSettingsPanel settingsPanel) {
            super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
            this.settingsPanel = settingsPanel;

            setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));

            // The listener is registered for later toggles. The field's enabled state is set here
            // once from the checkbox, and a new JCheckBox starts unselected, so the field starts
            // disabled.
            cbLimit.addItemListener(new RecordingTransactionsLimitListener(this, settingsPanel));
            fMaxTransactions.setEnabled(cbLimit.isSelected());

            cbLimitMessages.addItemListener(new RecordingMessagesLimitListener(this, settingsPanel));
            fMaxMessages.setEnabled(cbLimitMessages.isSelected());

            // Two columns, a label column and a growing field column, with wrapping after each
            // pair. Checkboxes use "span" so each takes a whole row.
            JPanel limitPanel = new JPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow]"));
            limitPanel.add(new JLabel("Recording size limit (MB):"));
            limitPanel.add(fLimit);

            limitPanel.add(cbLimit, "span,align left");
            limitPanel.add(new EnableAwareJLabel("Max requests:", fMaxTransactions));
            limitPanel.add(fMaxTransactions);

            limitPanel.add(cbLimitMessages, "span,align left");
            limitPanel.add(new EnableAwareJLabel("Max messages:", fMaxMessages));
            limitPanel.add(fMaxMessages);

            add(limitPanel, "pushy 0");
        }

        @Override
        public boolean preSave() throws SettingsException {
            if (cbLimit.isSelected()) {
                // Empty text is caught before parsing so that the user sees the "greater than 0"
                // message instead of a parse error.
                if (fMaxTransactions.getText().length() <= 0) {
                    throw new SettingsException("Max Requests", "Value must be greater than 0.");
                }
                int value = prefToInt("Max Requests", fMaxTransactions.getText());
                if (value <= 0) {
                    throw new SettingsException("Max Requests", "Value must be greater than 0.");
                }

                // The dialog appears only if the cap was off at load time and this warning key has
                // not yet been recorded as shown. preSave still returns true afterward.
                if (!initialLimit && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(transactionLimitWarningKey)) {
                    ExtendedJOptionPane.showMessageDialogWithCallback(this, "A recording limit means that old requests will automatically be cleared from the session when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", JOptionPane.INFORMATION_MESSAGE, new LimitsWarningCallback(this));
                }
            }

            // The parsed size limit is ignored here. The value is read again with prefToIntSafe
            // when the configuration is built.
            prefToInt("Recording Size Limit", fLimit.getText());

            if (cbLimitMessages.isSelected()) {
                if (fMaxMessages.getText().length() <= 0) {
                    throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
                }
                int value = prefToInt("Max WebSocket Messages", fMaxMessages.getText());
                // Unlike the request cap, a message cap of 0 is allowed, because -1 (not 0) stands
                // for no cap.
                if (value < 0) {
                    throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
                }

                if (!initialLimitMessages && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(messageLimitWarningKey)) {
                    ExtendedJOptionPane.showMessageDialogWithCallback(this, "A WebSocket transaction limit means that old WebSocket messages will automatically be cleared from the transaction when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", JOptionPane.INFORMATION_MESSAGE, new RecordingLimitWarningHandler(this));
                }
            }

            return true;
        }

        @Override
        protected void getPanelConfiguration(RecordingConfiguration config) {
            // Each cap is stored only when its checkbox is checked and its field has text.
            // Otherwise its "no cap" sentinel is stored.
            config.setLimit(prefToIntSafe(fLimit.getText()));
            if (cbLimit.isSelected() && fMaxTransactions.getText().length() > 0) {
                config.setMaxTransactions(prefToIntSafe(fMaxTransactions.getText()));
            } else {
                config.setMaxTransactions(0);
            }
            if (cbLimitMessages.isSelected() && fMaxMessages.getText().length() > 0) {
                config.setMaxWebSocketMessages(prefToIntSafe(fMaxMessages.getText()));
            } else {
                // -1 marks the message cap as off. setPanelConfiguration treats any value of 0 or
                // more as on.
                config.setMaxWebSocketMessages(-1);
            }
        }

        @Override
        protected void setPanelConfiguration(RecordingConfiguration config) {
            // Example: a stored value of 0 checks the box and shows "0", while -1 clears the box
            // and empties the field.
            initialLimitMessages = config.getMaxWebSocketMessages() >= 0;
            cbLimitMessages.setSelected(initialLimitMessages);
            fMaxMessages.setText(initialLimitMessages ? String.valueOf(config.getMaxWebSocketMessages()) : "");

            fLimit.setText(String.valueOf(config.getLimit()));
            // Request caps use a different rule from messages: only values above 0 count as on. A
            // stored 0 leaves the box unchecked and the field empty.
            initialLimit = config.getMaxTransactions() > 0;
            cbLimit.setSelected(initialLimit);
            fMaxTransactions.setText(initialLimit ? String.valueOf(config.getMaxTransactions()) : "");
        }

    }
}
