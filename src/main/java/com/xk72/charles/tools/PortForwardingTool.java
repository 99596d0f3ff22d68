/*
 * Keeps a list of port forwarding rules plus an on/off flag, lets the user edit them in a settings
 * panel, and runs them through a PortForwardingRunner. Switching the tool on or off sets the
 * configuration flag, calls update and then saves the configuration. update always stops any
 * forwarding that is running, starts it again only when the flag is on, and tells listeners which
 * state resulted. The panel's configurationUpdated calls update, so an applied edit takes effect
 * at once. Whether the tool counts as active comes from the runner, not from the flag.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.Toggleable;
import com.xk72.charles.tools.gui.ModePanel;
import com.xk72.charles.tools.lib.SettingsPanelTool;
import com.renleto.util.Copyable;
import com.renleto.util.ObjectUtils;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings-panel tool that runs the port forwarding rules listed in its configuration and starts
 * or stops them as that configuration changes.
 */
public class PortForwardingTool extends SettingsPanelTool {
    /**
     * Used by update to report a failed stop without aborting the restart.
     */
    static final Logger log = Logger.getLogger("com.xk72.charles.tools.PortForwardingTool");

    /**
     * Only this runner holds the running forwarders; isActive and update both read it, so it is
     * the tool's single source of live state.
     */
    private final PortForwardingRunner runner = new PortForwardingRunner(this, (byte) 0);

    public PortForwardingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.PortForwarding.name"));
    }

    /**
     * Reports whether the runner holds proxies, not the configuration flag, so the two can differ
     * between setActive and the update call that follows it.
     */
    @Override
    public boolean isActive() {
        return runner.hasProxies();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    /**
     * An empty rule list makes the tool unactivatable; disabled rules still count, so one disabled
     * rule is enough to return true.
     */
    @Override
    public boolean isActivatable() {
        PortForwardingConfiguration config = (PortForwardingConfiguration) getConfiguration();
        return !config.getPortForwardings().isEmpty();
    }

    /**
     * When the flag already matches, nothing happens, so repeated calls neither restart the
     * listeners nor rewrite the saved configuration. The flag is set before update because update
     * reads it to decide whether to start.
     */
    @Override
    public void activate(boolean activate) {
        PortForwardingConfiguration config = (PortForwardingConfiguration) getConfiguration();
        if (config.isActive() != activate) {
            config.setActive(activate);
            update();
            context.saveConfig();
        }
    }

    /**
     * Stopping first and then starting from the whole list means any rule change, addition or
     * removal is picked up. If the flag is off, the tool ends up stopped and listeners are told it
     * was deactivated.
     */
    @Override
    public void update() {
        PortForwardingConfiguration config = (PortForwardingConfiguration) getConfiguration();
        // Running listeners are stopped first so that changed rules take effect.
        if (isActive()) {
            try {
                runner.stop();
            } catch (IOException ex) {
                // The failure is only logged, so a flag that is on still leads to startForwarding
                // being called.
                log.log(Level.WARNING, ex.toString(), ex);
            }
        }
        if (config.isActive()) {
            runner.startForwarding();
            fireToolActivated();
        } else {
            fireToolDeactivated();
        }
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return PortForwardingConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel is built on every call, so each dialog starts from the current
        // configuration.
        return new MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    /**
     * The port forwarding rules in the order they were added, and whether the tool is switched on.
     */
    @XStreamAlias("portForwarding")
    public static class PortForwardingConfiguration extends AbstractConfiguration {
        private boolean active;
        /**
         * The getter hands out this live list, so changes made through it change the configuration
         * directly.
         */
        private List<PortForwarding> portForwardings = new ArrayList<PortForwarding>();

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public List<PortForwarding> getPortForwardings() {
            return portForwardings;
        }

        public void setPortForwardings(List<PortForwarding> portForwardings) {
            this.portForwardings = portForwardings;
        }

        /**
         * One rule: the local port, or ports sourcePort to endPort, forwarded over "TCP" or "UDP"
         * to destHost, starting at destPort.
         */
        @XStreamAlias("portForwardingRule")
        public static class PortForwarding implements Toggleable, Copyable {
            /**
             * New rules default to TCP and enabled; the other fields stay null until the editor
             * saves them.
             */
            private String type = "TCP";
            private String sourceAddress;
            private Integer sourcePort;
            private Integer endPort;
            private String destHost;
            private Integer destPort;
            private boolean enabled = true;

            /**
             * Object.clone gives a field-by-field copy; every field is a String, an Integer or a
             * boolean, so the copy shares no mutable state with the original. Returns null if the
             * superclass refuses the copy.
             */
            @Override
            public PortForwarding clone() {
                try {
                    return (PortForwarding) super.clone();
                } catch (CloneNotSupportedException ex) {
                    return null;
                }
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getSourceAddress() {
                return sourceAddress;
            }

            public void setSourceAddress(String sourceAddress) {
                this.sourceAddress = sourceAddress;
            }

            public Integer getSourcePort() {
                return sourcePort;
            }

            public void setSourcePort(Integer sourcePort) {
                this.sourcePort = sourcePort;
            }

            /**
             * The last port of a range; null for a single port.
             */
            public Integer getEndPort() {
                return endPort;
            }

            public void setEndPort(Integer endPort) {
                this.endPort = endPort;
            }

            public String getDestHost() {
                return destHost;
            }

            public void setDestHost(String destHost) {
                this.destHost = destHost;
            }

            public Integer getDestPort() {
                return destPort;
            }

            public void setDestPort(Integer destPort) {
                this.destPort = destPort;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /**
             * Null parts are left blank but the colons stay. For example, TCP, no address, ports
             * 8080 to 8090, host "backend", remote port 80 gives "TCP :8080-8090:backend:80".
             */
            @Override
            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append(type).append(' ');
                if (sourceAddress != null) sb.append(sourceAddress);
                sb.append(':');
                if (sourcePort != null) sb.append(sourcePort);
                if (endPort != null) sb.append('-').append(endPort);
                sb.append(':');
                if (destHost != null) sb.append(destHost);
                sb.append(':');
                if (destPort != null) sb.append(destPort);
                return sb.toString();
            }
        }
    }

    /**
     * Settings panel holding the tool's on/off mode and a table of rules, with a row editor for
     * each rule.
     */
    static class MySettingsPanel extends AbstractImportExportSettingsPanel<PortForwardingConfiguration> {
        /**
         * The tool whose configuration this panel reads and whose update it triggers after an
         * apply.
         */
        final PortForwardingTool owner;

        private final ModePanel pMode;
        private final PortForwardingTableModel tableModel;

        public MySettingsPanel(PortForwardingTool owner, String title) {
            super(title);

            this.owner = owner;

            setHelp(ctx.getBundle().getString("tools.PortForwarding.help"));

            pMode = new ModePanel(getTitle(), 1);

            tableModel = new PortForwardingTableModel();
            // The rule table sits inside a DialogPlacement, and the rule editor below is attached
            // as its row handler, so adding or editing a row opens that editor.
            DialogPlacement dPlace = new DialogPlacement<>(new CheckColumnTableModel(tableModel), new PortForwardingTableConfigurer(this, owner));
            dPlace.setRowHandler(new PortForwardingFormPanel(this, this));

            add(LayoutFactory.wrappedText(ctx.getBundle().getString("tools.PortForwarding.blurb")));
            add(pMode.getPanel());
            dPlace.addTo(this);

            // Links the table's enabled state to the mode panel's switch.
            pMode.bindEnabledState(dPlace);
        }

        @Override
        protected PortForwardingConfiguration getConfiguration() {
            return (PortForwardingConfiguration) owner.getConfiguration();
        }

        @Override
        protected PortForwardingConfiguration newConfiguration() {
            return new PortForwardingConfiguration();
        }

        /**
         * Copies the panel's state into config. The table's row list itself becomes the
         * configuration's rule list.
         */
        @Override
        protected void getPanelConfiguration(PortForwardingConfiguration config) {
            config.setActive(pMode.isEnabled());
            config.setPortForwardings(tableModel.getRows());
        }

        /**
         * Loads the switch and the table from config; the table rows come from
         * ObjectUtils.cloneList over the configuration's rules.
         */
        @Override
        protected void setPanelConfiguration(PortForwardingConfiguration config) {
            pMode.setEnabled(config.isActive());
            tableModel.setRows(ObjectUtils.cloneList(config.getPortForwardings()));
        }

        @Override
        protected void configurationUpdated() {
            owner.update();
        }

        static class PortForwardingTableModel extends AbstractRowsTableModel<PortForwardingConfiguration.PortForwarding> {
            /**
             * The order of these names must match the column cases in getValueAt.
             */
            private static final String[] COLUMNS = { "Protocol", "Local Port", "End Port", "Remote Host", "Remote Port" };

            @Override
            public PortForwardingConfiguration.PortForwarding newRow() {
                return new PortForwardingConfiguration.PortForwarding();
            }

            @Override
            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public String getColumnName(int column) {
                return COLUMNS[column];
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                PortForwardingConfiguration.PortForwarding rule = getRowAt(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return rule.getType();
                    case 1:
                        // With a listen address "A" and port 8080 this shows "A:8080"; without an
                        // address it shows the port Integer alone, or null if it is unset.
                        return rule.getSourceAddress() != null ? rule.getSourceAddress() + ":" + rule.getSourcePort() : rule.getSourcePort();
                    case 2:
                        return rule.getEndPort();
                    case 3:
                        return rule.getDestHost();
                    case 4:
                        return rule.getDestPort();
                    default:
                        return null;
                }
            }
        }

        /**
         * Editor for one rule. Field text is written back to the rule only when the row is saved.
         */
        static class PortForwardingFormPanel extends AbstractSettingsFormPanel<PortForwardingConfiguration.PortForwarding> {
            final MySettingsPanel settingsPanel;

            /**
             * The two choices are the same strings the rule stores as its type.
             */
            private final JComboBox<String> type = new JComboBox<String>(new String[] { "TCP", "UDP" });
            private final JTextField sourcePort = new JTextField(6);
            private final JTextField endPort = new JTextField(6);
            private final JTextField destHost = new JTextField(20);
            private final JTextField destPort = new JTextField(6);

            final JCheckBox sourceAddressEnabled = new JCheckBox("Listen on a specific address:");

            final JTextField sourceAddress;
            {
                sourceAddress = new JTextField(20);
                // The address field starts disabled, as does the rule's address checkbox, until
                // setValue loads a rule.
                sourceAddress.setEnabled(false);
            }

            /**
             * The row being edited; save writes the field values back into this same object.
             */
            private PortForwardingConfiguration.PortForwarding rule;

            public PortForwardingFormPanel(MySettingsPanel settingsPanel, Component focusHandler) {
                super("Edit Port Forwarding", focusHandler);

                this.settingsPanel = settingsPanel;

                sourceAddressEnabled.addItemListener(new PortForwardingSourceListener(this, settingsPanel));

                JPanel editorPanel = new JPanel(LayoutFactory.labelLayout(null));

                editorPanel.add(new JLabel("Protocol:"));
                editorPanel.add(type, "grow 0");
                editorPanel.add(new JLabel("Local port:"));
                editorPanel.add(sourcePort, "grow 0");
                editorPanel.add(new JLabel("End port:"));
                editorPanel.add(endPort, "grow 0");
                editorPanel.add(new JLabel("Remote host:"));
                editorPanel.add(destHost);
                editorPanel.add(new JLabel("Remote port:"));
                editorPanel.add(destPort, "grow 0");

                editorPanel.add(sourceAddressEnabled, "skip");
                editorPanel.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
                editorPanel.add(sourceAddress);

                add(editorPanel);

                setHelp(ctx.getBundle().getString("tools.PortForwarding.editor.help"));
            }

            /**
             * A null type is shown as TCP and null ports as empty text. The address checkbox is
             * ticked exactly when the rule has an address.
             */
            @Override
            public void setValue(PortForwardingConfiguration.PortForwarding rule) {
                this.rule = rule;
                this.type.setSelectedItem(rule.getType() != null ? rule.getType() : "TCP");
                this.sourcePort.setText(rule.getSourcePort() != null ? rule.getSourcePort().toString() : null);
                this.endPort.setText(rule.getEndPort() != null ? rule.getEndPort().toString() : null);
                this.destHost.setText(rule.getDestHost());
                this.destPort.setText(rule.getDestPort() != null ? rule.getDestPort().toString() : null);

                this.sourceAddress.setText(rule.getSourceAddress());
                this.sourceAddressEnabled.setSelected(rule.getSourceAddress() != null);
            }

            @Override
            public PortForwardingConfiguration.PortForwarding getValue() {
                return rule;
            }

            /**
             * Each port is parsed only to check it. An empty local or remote port fails because
             * Integer.parseInt("") throws, and the error is reported under that field's label. The
             * end port is checked only when it has text.
             */
            @Override
            public boolean preSave() throws SettingsException {
                try {
                    Integer.parseInt(sourcePort.getText());
                } catch (Exception ex) {
                    throw new SettingsException("Local Port", ex.getMessage());
                }
                // The end port may be left empty for a single port.
                if (endPort.getText().length() > 0) {
                    try {
                        Integer.parseInt(endPort.getText());
                    } catch (Exception ex) {
                        throw new SettingsException("End Port", ex.getMessage());
                    }
                }
                try {
                    Integer.parseInt(destPort.getText());
                } catch (Exception ex) {
                    throw new SettingsException("Remote Port", ex.getMessage());
                }
                return super.preSave();
            }

            /**
             * Depends on preSave having passed, because Integer.valueOf throws on the same text
             * that parseInt rejects. An empty end port is stored as null, which means a single
             * port.
             */
            @Override
            public boolean save() {
                rule.setType((String) type.getSelectedItem());
                rule.setSourcePort(Integer.valueOf(sourcePort.getText()));
                rule.setEndPort(endPort.getText().length() > 0 ? Integer.valueOf(endPort.getText()) : null);
                rule.setDestHost(destHost.getText());
                rule.setDestPort(Integer.valueOf(destPort.getText()));

                String sa = null;
                if (sourceAddressEnabled.isSelected()) {
                    sa = sourceAddress.getText();
                }
                // The address is kept only when the box is ticked and the text is non-empty. A
                // ticked box with empty text stores null, so the next setValue shows the box
                // unticked.
                if (sa != null && sa.length() > 0) {
                    rule.setSourceAddress(sa);
                } else {
                    rule.setSourceAddress(null);
                }

                return true;
            }
        }
    }
}
