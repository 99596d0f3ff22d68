/*
 * A filter tool whose work on traffic is done by a DnsSpoofFilter from createFilter.
 * DNSSpoofingConfiguration holds the ordered list of DNSSpoof entries and returns that same list
 * as its used locations. The settings panel wraps a row model in a CheckColumnTableModel and edits
 * one row at a time in DNSSpoofFormPanel. On save, populate hands the table's rows to a
 * configuration, and configurationUpdated then calls the tool's update. Rows reach the table
 * through cloneList, while the form panel writes its fields straight into the row object it was
 * given.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.Toggleable;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.renleto.util.ObjectUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tool that sends requests for the listed host names to a given address instead of the one DNS
 * gives.
 */
public class DNSSpoofingTool extends AbstractFilterTool {
    private static int order = 70;

    public DNSSpoofingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.name"));
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        // A new filter bound to this tool is returned on every call.
        return new DnsSpoofFilter(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return DNSSpoofingConfiguration.class;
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
     * The spoofed host names, looked up in list order.
     */
    @XStreamAlias("dnsSpoofing")
    public static class DNSSpoofingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
        /**
         * Starts as an empty list, so a fresh configuration returns a list from getSpoofs and
         * getUsedLocations.
         */
        private List<DNSSpoof> spoofs = new ArrayList<DNSSpoof>();

        public List<DNSSpoof> getSpoofs() {
            return spoofs;
        }

        public void setSpoofs(List<DNSSpoof> spoofs) {
            this.spoofs = spoofs;
        }

        @Override
        public Collection<? extends ProxyHost> getUsedLocations() {
            // Returns the spoofs list itself, disabled entries included; each DNSSpoof counts here
            // because it implements ProxyHost.
            return spoofs;
        }

        /**
         * A host name (wildcards allowed) and the address or host name its requests go to.
         */
        @XStreamAlias("dnsSpoof")
        public static class DNSSpoof implements ProxyHost, Toggleable, Cloneable {
            private String name;
            private String address;
            /**
             * New entries start enabled, and this includes the rows that the table model's newRow
             * creates.
             */
            private boolean enabled = true;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            @Override
            public Location getLocation() {
                // Builds a Location from the host name alone, with null as the first argument; the
                // address plays no part in it.
                return new Location(null, name);
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public DNSSpoof clone() {
                try {
                    // Object.clone copies the fields one by one. The fields are two Strings and a
                    // boolean, so setters on the copy never change the original.
                    return (DNSSpoof) super.clone();
                } catch (CloneNotSupportedException ex) {
                    return null;
                }
            }

            @Override
            public String toString() {
                return name + " = " + address;
            }
        }
    }

    static class MySettingsPanel extends EnabledToolSettingsPanel<DNSSpoofingConfiguration> {
        private final DNSSpoofingTool owner;
        /**
         * The rows that the dialog placement edits; populate and importConfiguration move them
         * between this model and the configuration.
         */
        private final DNSSpoofTableModel tableModel = new DNSSpoofTableModel();

        public MySettingsPanel(DNSSpoofingTool owner, String name) {
            super(name, CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.blurb"));
            this.owner = owner;

            setHelp(ctx.getBundle().getString("tools.DNSSpoofing.help"));

            // The row model is wrapped in a CheckColumnTableModel before it goes to
            // DialogPlacement. DNSSpoofFormPanel becomes the editor for a single row and gets this
            // panel as its focus handler.
            DialogPlacement dPlace = new DialogPlacement<>(new CheckColumnTableModel(tableModel));
            dPlace.setRowHandler(new DNSSpoofFormPanel(this));
            dPlace.addTo(this);

            pMode.bindEnabledState(dPlace);
        }

        @Override
        protected DNSSpoofingConfiguration getConfiguration() {
            // The cast relies on the tool's configuration being a DNSSpoofingConfiguration, the
            // class that getConfigurationClass declares.
            return (DNSSpoofingConfiguration) owner.getConfiguration();
        }

        @Override
        protected DNSSpoofingConfiguration newConfiguration() {
            return new DNSSpoofingConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            owner.update();
        }

        @Override
        protected void populate(DNSSpoofingConfiguration config) {
            // The configuration takes the list the table model returns; each row's enabled flag
            // travels inside its DNSSpoof.
            config.setSpoofs(tableModel.getRows());
        }

        @Override
        protected void importConfiguration(DNSSpoofingConfiguration config) {
            // DNSSpoofFormPanel.save writes into whatever row object it holds, so the table works
            // on the list from cloneList rather than on the configuration's own entries.
            tableModel.setRows(ObjectUtils.cloneList(config.getSpoofs()));
        }

        static class DNSSpoofTableModel extends AbstractRowsTableModel<DNSSpoofingConfiguration.DNSSpoof> {
            /**
             * getColumnCount is the length of this array, which is two.
             */
            private static final String[] COLUMNS = { "Host Name", "Address" };

            @Override
            public DNSSpoofingConfiguration.DNSSpoof newRow() {
                // A new row is an enabled DNSSpoof with no name or address; the form panel's save
                // fills these in.
                return new DNSSpoofingConfiguration.DNSSpoof();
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
                DNSSpoofingConfiguration.DNSSpoof spoof = getRowAt(rowIndex);
                // Column 0 gives the host name, and any other column, here only column 1, gives
                // the address.
                return columnIndex == 0 ? spoof.getName() : spoof.getAddress();
            }
        }

        /**
         * Editor for one spoofed name; the fields are written back only when the row is saved.
         */
        static class DNSSpoofFormPanel extends AbstractSettingsFormPanel<DNSSpoofingConfiguration.DNSSpoof> {
            private final JTextField name = new JTextField(30);
            private final JTextField address = new JTextField(30);
            /**
             * The row being edited, held from setValue until save writes into it and getValue
             * returns it; save needs setValue to have been called first.
             */
            private DNSSpoofingConfiguration.DNSSpoof spoof;

            DNSSpoofFormPanel(Component focusHandler) {
                super("Edit DNS Spoof", focusHandler);

                JPanel editorPanel = new JPanel(LayoutFactory.labelLayout(null));
                editorPanel.add(new JLabel("Host name:"));
                editorPanel.add(name);
                editorPanel.add(new JLabel("Address:"));
                editorPanel.add(address);
                add(editorPanel);

                setHelp(ctx.getBundle().getString("tools.DNSSpoofing.editor.help"));
            }

            @Override
            public void setValue(DNSSpoofingConfiguration.DNSSpoof spoof) {
                this.spoof = spoof;
                // For a new row both fields are null, which JTextField.setText shows as empty
                // text.
                name.setText(spoof.getName());
                address.setText(spoof.getAddress());
            }

            @Override
            public DNSSpoofingConfiguration.DNSSpoof getValue() {
                return spoof;
            }

            @Override
            public boolean preSave() throws SettingsException {
                // Both fields are checked after trimming, so a value made only of spaces fails,
                // and the exception names the field that failed. The host name is checked first,
                // so when both fields are empty only its message is raised.
                if (name.getText().trim().length() == 0) {
                    throw new SettingsException("Host name", "Please enter a host name.");
                }
                if (address.getText().trim().length() == 0) {
                    throw new SettingsException("Address", "Please enter an address.");
                }
                // Only when both fields are filled does the superclass's own check decide the
                // result.
                return super.preSave();
            }

            @Override
            public boolean save() {
                spoof.setName(name.getText().trim());
                spoof.setAddress(address.getText().trim());
                return true;
            }
        }
    }
}
