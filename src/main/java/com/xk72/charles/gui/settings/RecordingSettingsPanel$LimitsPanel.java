package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Page for the session size limit and the optional caps on recorded requests and WebSocket
 * messages per transaction.
 */
class RecordingSettingsPanel$LimitsPanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    /**
     * These keys record that a warning was shown, so each warning appears only once per user.
     */
    private final static String transactionLimitWarningKey = "recording.limit.transactions";
    private final static String messageLimitWarningKey = "recording.limit.messages";

    final JCheckBox cbLimit = new JCheckBox("Limit recording history");
    /**
     * Records whether each limit was already on when the page loaded; the data-loss warning is
     * shown only when a limit is newly switched on.
     */
    private boolean initialLimit = false;

    final JCheckBox cbLimitMessages = new JCheckBox("Limit WebSocket transaction history");
    private boolean initialLimitMessages = false;

    private final JTextField fLimit = new JTextField(4);
    final JTextField fMaxTransactions = new JTextField(4);
    final JTextField fMaxMessages = new JTextField(4);

    final RecordingSettingsPanel settingsPanel;

    public RecordingSettingsPanel$LimitsPanel(RecordingSettingsPanel settingsPanel) {
        super(settingsPanel, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
        this.settingsPanel = settingsPanel;

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));

        cbLimit.addItemListener(new RecordingTransactionsLimitListener(this, settingsPanel));
        // Sets the starting enabled state; the item listeners keep it up to date after that.
        fMaxTransactions.setEnabled(cbLimit.isSelected());

        cbLimitMessages.addItemListener(new RecordingMessagesLimitListener(this, settingsPanel));
        fMaxMessages.setEnabled(cbLimitMessages.isSelected());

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
            // Empty text is rejected with the same message as zero, so a selected limit always has
            // a value of at least 1.
            if (fMaxTransactions.getText().length() <= 0) {
                throw new SettingsException("Max Requests", "Value must be greater than 0.");
            }
            int value = prefToInt("Max Requests", fMaxTransactions.getText());
            if (value <= 0) {
                throw new SettingsException("Max Requests", "Value must be greater than 0.");
            }

            // The warning is informational; saving still goes ahead and returns true.
            if (!initialLimit && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(transactionLimitWarningKey)) {
                ExtendedJOptionPane.showWarning(this, "A recording limit means that old requests will automatically be cleared from the session when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", JOptionPane.INFORMATION_MESSAGE, new LimitsWarningCallback(this));
            }
        }

        // The size limit is always checked as an integer, even though no range is enforced here.
        prefToInt("Recording Size Limit", fLimit.getText());

        if (cbLimitMessages.isSelected()) {
            if (fMaxMessages.getText().length() <= 0) {
                // Unlike the request cap, zero is allowed here, so messages can be capped at none;
                // only a negative value disables the limit.
                throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
            }
            int value = prefToInt("Max WebSocket Messages", fMaxMessages.getText());
            if (value < 0) {
                throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
            }

            if (!initialLimitMessages && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(messageLimitWarningKey)) {
                ExtendedJOptionPane.showWarning(this, "A WebSocket transaction limit means that old WebSocket messages will automatically be cleared from the transaction when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", JOptionPane.INFORMATION_MESSAGE, new RecordingLimitWarningHandler(this));
            }
        }

        return true;
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration config) {
        // Stored values use different "no limit" markers: 0 for requests and -1 for WebSocket
        // messages. For example, a box left unticked with the text "50" still saves 0 or -1.
        config.setLimit(prefToIntSafe(fLimit.getText()));
        if (cbLimit.isSelected() && fMaxTransactions.getText().length() > 0) {
            config.setMaxTransactions(prefToIntSafe(fMaxTransactions.getText()));
        } else {
            config.setMaxTransactions(0);
        }
        if (cbLimitMessages.isSelected() && fMaxMessages.getText().length() > 0) {
            config.setMaxWebSocketMessages(prefToIntSafe(fMaxMessages.getText()));
        } else {
            config.setMaxWebSocketMessages(-1);
        }
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration config) {
        // Any value of 0 or more counts as limited, so a saved 0 reloads as ticked with "0". A
        // request cap of 0, however, reloads as unticked with an empty field.
        initialLimitMessages = config.getMaxWebSocketMessages() >= 0;
        cbLimitMessages.setSelected(initialLimitMessages);
        fMaxMessages.setText(initialLimitMessages ? String.valueOf(config.getMaxWebSocketMessages()) : "");

        fLimit.setText(String.valueOf(config.getLimit()));
        initialLimit = config.getMaxTransactions() > 0;
        cbLimit.setSelected(initialLimit);
        fMaxTransactions.setText(initialLimit ? String.valueOf(config.getMaxTransactions()) : "");
    }

}
