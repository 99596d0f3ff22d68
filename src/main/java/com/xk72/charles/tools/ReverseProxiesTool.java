/*
 * Keeps a persisted list of reverse proxy rows (local port and optional listen address, remote
 * host and port, header and redirect flags), and drives a ReverseProxyController from that list.
 * The settings panel edits the list in a table plus a one-row form, then writes the list and the
 * on/off flag back into the configuration and calls update(). update() reads the configuration's
 * active flag: when it is set, running servers are stopped and all servers are started again; when
 * it is clear, running servers are stopped. activate() changes the flag, then calls update(), then
 * saves the configuration, in that order.
 */
package com.xk72.charles.tools;

import com.renleto.util.Copyable;
import com.renleto.util.DeclarationAnnotation;
import com.renleto.util.ObjectUtils;
import com.renleto.util.TypeAnnotation;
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

import java.awt.Component;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReverseProxiesTool extends SettingsPanelTool {
    /**
     * Package-visible so that ReverseProxy.setAvailableSourcePort can log through it as well.
     */
    static final Logger log = Logger.getLogger("com.xk72.charles.tools.ReverseProxiesTool");

    /**
     * Holds the running servers for this tool; whether it has any is the runtime state, kept apart
     * from the configuration's saved active flag.
     */
    private final ReverseProxyController proxyRunner = new ReverseProxyController(this);

    public ReverseProxiesTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.name"));
    }

    @Override
    public boolean isActive() {
        // Reports what the controller is running, not the configuration flag, so the two can
        // differ, for example before update() has run.
        return proxyRunner.hasServers();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        // Activation is offered only while at least one row exists, whatever each row's enabled
        // flag says.
        ReverseProxiesConfiguration config = (ReverseProxiesConfiguration) getConfiguration();
        return !config.getReverseProxies().isEmpty();
    }

    @Override
    public void activate(boolean activate) {
        ReverseProxiesConfiguration config = (ReverseProxiesConfiguration) getConfiguration();
        // Acts only on a change, so calling activate(true) twice neither restarts the servers nor
        // saves twice; the flag must be set before update() because update() decides from it.
        if (config.isActive() != activate) {
            config.setActive(activate);
            update();
            context.saveConfig();
        }
    }

    @Override
    public void update() {
        // Any call while active is a full restart: servers that are running are stopped, a failure
        // to stop is only logged, and startServers runs regardless.
        ReverseProxiesConfiguration config = (ReverseProxiesConfiguration) getConfiguration();
        if (config.isActive()) {
            if (isActive()) {
                try {
                    proxyRunner.stop();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
                // pause for a second before restarting the servers
                try {
                    // The one-second gap sits between stop and start; an interrupt just ends the
                    // wait early and the restart goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException ex1) {
                    // ignore
                }
            }
            // Also reached when nothing was running, which is the plain start case.
            proxyRunner.startServers();
            fireToolActivated();
        } else {
            if (isActive()) {
                try {
                    proxyRunner.stop();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
            }
            // Fired even when no servers were running, so listeners hear about deactivation on
            // every inactive update.
            fireToolDeactivated();
        }
    }

    protected final ReverseProxiesConfiguration getProxiesConfiguration() {
        return (ReverseProxiesConfiguration) getConfiguration();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return ReverseProxiesConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    /**
     * Settings page for the tool: the mode panel carries the active flag and the table carries the
     * rows, and both are copied to and from a ReverseProxiesConfiguration by the two
     * panel-configuration methods.
     */
    static class MySettingsPanel
            extends AbstractImportExportSettingsPanel<ReverseProxiesConfiguration> {
        final ReverseProxiesTool owner;

        private final ModePanel pMode;
        private final ReverseProxyTableModel tableModel;

        public MySettingsPanel(ReverseProxiesTool owner, String title) {
            super(title);

            this.owner = owner;

            setHelp(ctx.getBundle().getString("tools.ReverseProxies.help"));

            pMode = new ModePanel(getTitle(), 1);

            tableModel = new ReverseProxyTableModel(this);
            // The rows model is wrapped in a check column model, and the form panel below edits a
            // single selected row.
            DialogPlacement dPlace = new DialogPlacement<>(new CheckColumnTableModel(tableModel), new ReverseProxiesTableStyler(this, owner));
            dPlace.setRowHandler(new ReverseProxyFormPanel(this, this));

            add(LayoutFactory.wrappedText(ctx.getBundle().getString("tools.ReverseProxies.blurb")));
            add(pMode.getPanel());
            dPlace.addTo(this);

            // Links the enabled state of the table area to the mode panel.
            pMode.bindEnabledState(dPlace);
        }

        @Override
        protected ReverseProxiesConfiguration getConfiguration() {
            return (ReverseProxiesConfiguration) owner.getConfiguration();
        }

        @Override
        protected ReverseProxiesConfiguration newConfiguration() {
            return new ReverseProxiesConfiguration();
        }

        @Override
        protected void getPanelConfiguration(ReverseProxiesConfiguration config) {
            // Writes the panel state into the given configuration: the mode panel's state becomes
            // the active flag and the table rows become the proxy list.
            config.setActive(pMode.isEnabled());
            config.setReverseProxies(tableModel.getRows());
        }

        @Override
        protected void setPanelConfiguration(ReverseProxiesConfiguration config) {
            pMode.setEnabled(config.isActive());
            // The table gets rows from cloneList rather than the configuration's own list;
            // ReverseProxy.clone copies field by field, which gives separate rows because every
            // field is a primitive, an Integer or a String.
            tableModel.setRows(ObjectUtils.cloneList(config.getReverseProxies()));
        }

        @Override
        protected void configurationUpdated() {
            // Applies the saved settings straight away, restarting or stopping the servers to
            // match the new flag.
            owner.update();
        }

        /**
         * The reverse proxies shown in the table; new rows get a free local port and the default
         * remote port.
         */
        static class ReverseProxyTableModel extends AbstractRowsTableModel<ReverseProxiesConfiguration.ReverseProxy> {
            /**
             * Column order must match the cases in getValueAt: 0 local, 1 remote host, 2 remote
             * port.
             */
            private static final String[] COLUMNS = { "Local Port", "Remote Host", "Remote Port" };

            /**
             * The panel argument is not kept.
             */
            ReverseProxyTableModel(MySettingsPanel panel) {
            }

            @Override
            public ReverseProxiesConfiguration.ReverseProxy newRow() {
                ReverseProxiesConfiguration.ReverseProxy reverseProxy = new ReverseProxiesConfiguration.ReverseProxy();
                reverseProxy.setAvailableSourcePort();
                reverseProxy.setDefaultDestPort();
                return reverseProxy;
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
                ReverseProxiesConfiguration.ReverseProxy reverseProxy = getRowAt(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return reverseProxy.getSourceAddress() != null ? reverseProxy.getSourceAddress() + ":" + reverseProxy.getSourcePort() : reverseProxy.getSourcePort();
                    case 1:
                        return reverseProxy.getDestHost();
                    case 2:
                        // Falls back to 80 when no remote port is stored, so the cell is never
                        // empty.
                        return reverseProxy.getDestPortOrDefault();
                    default:
                        return null;
                }
            }
        }

        static class ReverseProxyFormPanel
                extends AbstractSettingsFormPanel<ReverseProxiesConfiguration.ReverseProxy> {
            final MySettingsPanel settingsPanel;

            private final JTextField sourcePort = new JTextField(6);
            private final JTextField destHost = new JTextField(20);
            private final JTextField destPort = new JTextField(6);
            private final JCheckBox preserveHostHeader = new JCheckBox("Preserve Host header");

            private final JCheckBox rewriteRedirects = new JCheckBox("Rewrite redirects");

            final JCheckBox sourceAddressEnabled = new JCheckBox("Listen on a specific address:");

            /**
             * Starts disabled; it is meant to be used only while sourceAddressEnabled is ticked.
             */
            final JTextField sourceAddress;
            {
                sourceAddress = new JTextField(20);
                sourceAddress.setEnabled(false);
            }

            /**
             * The row being edited; save() writes into this same object.
             */
            private ReverseProxiesConfiguration.ReverseProxy reverseProxy;

            public ReverseProxyFormPanel(MySettingsPanel settingsPanel,
                    Component focusHandler) {
                super("Edit Reverse Proxy", focusHandler);

                this.settingsPanel = settingsPanel;

                // Item changes on the checkbox go to ReverseProxySourceListener, which is given
                // this form and the settings panel.
                sourceAddressEnabled.addItemListener(new ReverseProxySourceListener(this, settingsPanel));

                JPanel editorPanel = new JPanel(LayoutFactory.labelLayout(null));

                editorPanel.add(new JLabel("Local port:"));
                editorPanel.add(sourcePort, "grow 0");
                editorPanel.add(new JLabel("Remote host:"));
                editorPanel.add(destHost);
                editorPanel.add(new JLabel("Remote port:"));
                editorPanel.add(destPort, "grow 0");

                editorPanel.add(rewriteRedirects, "skip");
                editorPanel.add(preserveHostHeader, "skip");

                editorPanel.add(sourceAddressEnabled, "skip");
                editorPanel.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
                editorPanel.add(sourceAddress);

                add(editorPanel);

                setHelp(ctx.getBundle().getString("tools.ReverseProxies.editor.help"));
            }

            @Override
            public void setValue(ReverseProxiesConfiguration.ReverseProxy reverseProxy) {
                this.reverseProxy = reverseProxy;
                // A null port shows as an empty field.
                this.sourcePort.setText(reverseProxy.getSourcePort() != null ? reverseProxy.getSourcePort().toString() : null);
                this.destHost.setText(reverseProxy.getDestHost());
                this.destPort.setText(reverseProxy.getDestPort() != null ? reverseProxy.getDestPort().toString() : null);
                this.rewriteRedirects.setSelected(reverseProxy.isRewriteRedirects());
                this.preserveHostHeader.setSelected(reverseProxy.isPreserveHostHeader());

                this.sourceAddress.setText(reverseProxy.getSourceAddress());
                // The checkbox is ticked exactly when the row has an address, which matches
                // save(), since save() stores null instead of an empty address.
                this.sourceAddressEnabled.setSelected(reverseProxy.getSourceAddress() != null);
            }

            @Override
            public ReverseProxiesConfiguration.ReverseProxy getValue() {
                return reverseProxy;
            }

            @Override
            public boolean preSave() throws SettingsException {
                // Each port field must parse as an int; empty or non-numeric text such as "abc"
                // raises SettingsException naming the field, with the parse message. Only parsing
                // is checked here.
                try {
                    Integer.parseInt(sourcePort.getText());
                } catch (Exception ex) {
                    throw new SettingsException("Local Port", ex.getMessage());
                }
                try {
                    Integer.parseInt(destPort.getText());
                } catch (Exception ex) {
                    throw new SettingsException("Remote Port", ex.getMessage());
                }
                return super.preSave();
            }

            @Override
            public boolean save() {
                // Relies on preSave() having checked both fields, because new Integer throws on
                // text that does not parse.
                reverseProxy.setSourcePort(new Integer(sourcePort.getText()));
                reverseProxy.setDestHost(destHost.getText());
                reverseProxy.setDestPort(new Integer(destPort.getText()));
                reverseProxy.setRewriteRedirects(rewriteRedirects.isSelected());
                reverseProxy.setPreserveHostHeader(preserveHostHeader.isSelected());

                // An address is kept only when the box is ticked and the text is non-empty; a
                // ticked box with a blank field stores null, so the next setValue shows the box
                // unticked.
                String sa = null;
                if (sourceAddressEnabled.isSelected()) {
                    sa = sourceAddress.getText();
                }
                if (sa != null && sa.length() > 0) {
                    reverseProxy.setSourceAddress(sa);
                } else {
                    reverseProxy.setSourceAddress(null);
                }

                return true;
            }
        }
    }

    /**
     * The reverse proxies in the order they were added, and whether the tool is switched on.
     */
    @XStreamAlias("reverseProxies")
    public static class ReverseProxiesConfiguration extends AbstractConfiguration {
        private boolean active;
        /**
         * Starts as an empty list, so a fresh configuration answers isActivatable() with false and
         * not with an exception.
         */
        private List<ReverseProxiesConfiguration.ReverseProxy> reverseProxies = new ArrayList<ReverseProxiesConfiguration.ReverseProxy>();

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public List<ReverseProxiesConfiguration.ReverseProxy> getReverseProxies() {
            return reverseProxies;
        }

        public void setReverseProxies(List<ReverseProxiesConfiguration.ReverseProxy> reverseProxies) {
            // Stores the list it is given as is.
            this.reverseProxies = reverseProxies;
        }

        @XStreamAlias("reverseProxy")
        @DeclarationAnnotation
        @TypeAnnotation
        public static class ReverseProxy implements Toggleable, Copyable {
            /**
             * Shared by setDefaultDestPort and getDestPortOrDefault, so a new row and a row with
             * no stored port both show 80.
             */
            private static final int DEFAULT_DEST_PORT = 80;

            private Integer sourcePort;
            private Integer destPort;
            private String destHost;
            private String sourceAddress;
            /**
             * Defaults for a new row: redirects rewritten, Host header not preserved, and the row
             * enabled.
             */
            private boolean rewriteRedirects = true;
            private boolean preserveHostHeader = false;

            private boolean enabled = true;

            @Override
            public ReverseProxiesConfiguration.ReverseProxy clone() {
                try {
                    return (ReverseProxiesConfiguration.ReverseProxy) super.clone();
                } catch (CloneNotSupportedException ex) {
                    return null;
                }
            }

            /**
             * Opens a server socket on port 0 so the system picks a free port, records that port,
             * then closes the socket. The port is free only at that moment and is not held. On
             * IOException the port is left unchanged, so a new row keeps a null port, and the
             * error is logged.
             */
            public void setAvailableSourcePort() {
                try {
                    ServerSocket ss = new ServerSocket(0);
                    setSourcePort(new Integer(ss.getLocalPort()));
                    ss.close();
                } catch (IOException ex) {
                    ReverseProxiesTool.log.log(Level.WARNING, ex.toString(), ex);
                }
            }

            public void setDefaultDestPort() {
                setDestPort(new Integer(DEFAULT_DEST_PORT));
            }

            /**
             * Get the destination port or the default if not set.
             */
            public int getDestPortOrDefault() {
                return destPort != null ? destPort.intValue() : DEFAULT_DEST_PORT;
            }

            public String getDestHost() {
                return destHost;
            }

            public void setDestHost(String destHost) {
                this.destHost = destHost;
            }

            /**
             * Destination port (the remote server)
             */
            public Integer getDestPort() {
                return destPort;
            }

            public void setDestPort(Integer destPort) {
                this.destPort = destPort;
            }

            /**
             * Source port (where this proxy listens for connections)
             */
            public Integer getSourcePort() {
                return sourcePort;
            }

            public void setSourcePort(Integer sourcePort) {
                this.sourcePort = sourcePort;
            }

            public boolean isRewriteRedirects() {
                return rewriteRedirects;
            }

            public void setRewriteRedirects(boolean rewriteRedirects) {
                this.rewriteRedirects = rewriteRedirects;
            }

            /**
             * @deprecated Sets both the preserve Host header and rewrite redirects flags.
             */
            @Deprecated
            public void setDontRewriteHostHeader(boolean preserveHostHeader) {
                // Both flags take the same value, so passing false also turns off rewriting
                // redirects.
                setPreserveHostHeader(preserveHostHeader);
                setRewriteRedirects(preserveHostHeader);
            }

            public boolean isPreserveHostHeader() {
                return preserveHostHeader;
            }

            public void setPreserveHostHeader(boolean preserveHostHeader) {
                this.preserveHostHeader = preserveHostHeader;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String getSourceAddress() {
                return sourceAddress;
            }

            public void setSourceAddress(String sourceAddress) {
                this.sourceAddress = sourceAddress;
            }

            @Override
            public String toString() {
                StringBuffer sb = new StringBuffer();
                if (sourceAddress != null) sb.append(sourceAddress);
                sb.append(':');
                if (sourcePort != null) sb.append(sourcePort);
                sb.append(':');
                if (destHost != null) sb.append(destHost);
                sb.append(':');
                if (destPort != null) sb.append(destPort);
                return sb.toString();
            }
        }
    }
}
