/*
 * Settings panel for upstream proxy servers: a list of three protocols (HTTP, HTTPS, SOCKS) beside
 * one shared editor for host, port and authentication, plus bypass hosts and an enable switch. The
 * arrays protocolIds, protocolNames, protocolHeadings, domainEditorFlags and configs all use the
 * same row index. setPanelConfiguration fills configs with getMutable() results. loadProxy first
 * writes the editor back into the config being edited, then shows the config for the given row.
 * save() flushes the editor the same way before the base save, and configurationUpdated applies
 * the result through the proxy manager.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.RendererWrapper;
import com.xk72.charles.lib.StringUtils;
import com.app.proxy.ProxyConfig;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import javax.swing.table.AbstractTableModel;

public class ExternalProxySettingsPanel extends AbstractImportExportSettingsPanel<ExternalProxyConfiguration> {
   static final String[] protocolIds = new String[]{"http", "https", "socks"};
   static final String[] protocolNames = new String[]{"Web Proxy (HTTP)", "Secure Web Proxy (HTTPS)", "SOCKS Proxy"};
   private static final String[] protocolHeadings = new String[]{"Web Proxy Server", "Secure Web Proxy Server", "SOCKS Proxy Server"};
   /**
    * True only for the HTTP and HTTPS rows, so the SOCKS row never enables the domain field.
    */
   private static final boolean[] domainEditorFlags = new boolean[]{true, true, false};
   /**
    * Filled by setPanelConfiguration; the entries are null before it runs.
    * ProxyTypesTableModel.getValueAt dereferences them, so a configuration must be loaded before
    * the table asks for values.
    */
   final ProxyConfig[] configs = new ProxyConfig[3];
   /**
    * The config that the editor fields currently show. It is null until the first loadProxy, and
    * while it is null saveProxy does nothing.
    */
   private ProxyConfig editingConfig;
   private final JLabel lProxyHeading = new JLabel();
   private final JTextField fProxyHost = new JTextField(10);
   private final JTextField fProxyPort = new JTextField(4);
   final JCheckBox bRequiresAuthentication = new JCheckBox("Proxy server requires a password");
   final JLabel lProxyDomain = new JLabel("Domain:");
   final JLabel lProxyUsername = new JLabel("Username:");
   final JLabel lProxyPassword = new JLabel("Password:");
   final JTextField fProxyDomain = new JTextField(10);
   final JTextField fProxyUsername = new JTextField(10);
   final JPasswordField fProxyPassword = new JPasswordField(10);
   private final JLabel lExternalProxyBypass = new JLabel("Bypass external proxies for the following hosts:");
   private final JCheckBox bAlwaysBypassLocalhost = new JCheckBox("Always bypass external proxies for localhost");
   private final JTextArea fExternalProxyBypass = new JTextArea(4, 20);
   private final JCheckBox bEnabled = new JCheckBox("Use external proxy servers");
   private final JLabel lProtocolsTable = new JLabel("Select a protocol to configure:");
   final JTable protocolsTable = new JTable(new ExternalProxySettingsPanel.ProxyTypesTableModel(this));
   final JTextArea lProxyEditorHelp = LayoutFactory.wrappedText("The domain field is only required for Windows authentication (NTLM).");
   /**
    * Copied from domainEditorFlags by loadProxy and read by updateForm.
    */
   boolean showDomainEditor;

   public static void main(String[] args) {
      (new ExternalProxySettingsPanel()).test();
   }

   public ExternalProxySettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.name"));
      this.setHelp(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.help"));
      this.bEnabled.addActionListener(new ExternalProxyUpdateListener(this));
      this.protocolsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
      this.protocolsTable.setTableHeader(null);
      this.protocolsTable.setRowSelectionAllowed(true);
      // Mode 0 is single selection, so one protocol is edited at a time.
      this.protocolsTable.getSelectionModel().setSelectionMode(0);
      this.protocolsTable.setShowGrid(false);
      // Column 0 holds the active checkbox, so it is kept narrow.
      this.protocolsTable.getColumnModel().getColumn(0).setMaxWidth(30);
      // Row 0 is selected before the listener is added, so this first selection does not trigger
      // it. The first row is loaded later by setPanelConfiguration.
      this.protocolsTable.getSelectionModel().setSelectionInterval(0, 0);
      this.protocolsTable.getSelectionModel().addListSelectionListener(new ProxyProtocolSelectionListener(this));
      RendererWrapper.installRenderer(this.protocolsTable, String.class);
      RendererWrapper.installRenderer(this.protocolsTable, Boolean.class);
      this.bRequiresAuthentication.addChangeListener(new ProxyAuthStateListener(this));
      // Two columns hold the protocol list and the editor side by side; the bypass controls span
      // both columns below them.
      JPanel panel = new JPanel(new MigLayout("wrap, fill, ins 0", "[grow, fill]20lp[grow, fill]", "[]u[grow,fill]20lp[]r[]r[]"));
      panel.add(this.bEnabled, "span");
      JPanel protocolSelector = new JPanel(new MigLayout("wrap, fill, ins 0", "[fill, grow]", "[]r[fill, grow]"));
      protocolSelector.add(this.lProtocolsTable);
      JScrollPane scrollPane = new JScrollPane(this.protocolsTable);
      protocolSelector.add(scrollPane);
      panel.add(protocolSelector);
      JPanel proxyEditor = new JPanel(new MigLayout("wrap, fill, ins 0", "[]r[grow,fill]", "[][][][][]"));
      proxyEditor.add(this.lProxyHeading, "span");
      proxyEditor.add(this.fProxyHost, "split 3,span,gapafter 5,grow 1");
      proxyEditor.add(new JLabel(":"), "gapafter 5");
      proxyEditor.add(this.fProxyPort);
      proxyEditor.add(this.bRequiresAuthentication, "span");
      proxyEditor.add(this.lProxyDomain, "label");
      proxyEditor.add(this.fProxyDomain);
      proxyEditor.add(this.lProxyUsername, "label");
      proxyEditor.add(this.fProxyUsername);
      proxyEditor.add(this.lProxyPassword, "label");
      proxyEditor.add(this.fProxyPassword);
      proxyEditor.add(this.lProxyEditorHelp, "span, grow");
      panel.add(proxyEditor);
      panel.add(this.lExternalProxyBypass, "span");
      panel.add(this.fExternalProxyBypass, "span");
      panel.add(this.bAlwaysBypassLocalhost, "span");
      this.add(panel);
   }

   /**
    * Enables the controls to match the checkboxes. The authentication fields need both the main
    * switch and the password checkbox, and the domain field and its help also need
    * showDomainEditor. Example: enabled, password ticked and the SOCKS row loaded gives username
    * and password enabled but domain disabled.
    */
   protected void updateForm() {
      boolean enabled = this.bEnabled.isSelected();
      this.lExternalProxyBypass.setEnabled(enabled);
      this.fExternalProxyBypass.setEnabled(enabled);
      this.lProtocolsTable.setEnabled(enabled);
      this.protocolsTable.setEnabled(enabled);
      this.lProxyHeading.setEnabled(enabled);
      this.fProxyHost.setEnabled(enabled);
      this.fProxyPort.setEnabled(enabled);
      this.bRequiresAuthentication.setEnabled(enabled);
      boolean enabledAuth = enabled ? this.bRequiresAuthentication.isSelected() : false;
      this.lProxyDomain.setEnabled(this.showDomainEditor && enabledAuth);
      this.lProxyUsername.setEnabled(enabledAuth);
      this.lProxyPassword.setEnabled(enabledAuth);
      this.fProxyDomain.setEnabled(this.showDomainEditor && enabledAuth);
      this.fProxyUsername.setEnabled(enabledAuth);
      this.fProxyPassword.setEnabled(enabledAuth);
      this.lProxyEditorHelp.setEnabled(this.showDomainEditor && enabledAuth);
      this.bAlwaysBypassLocalhost.setEnabled(enabled);
   }

   /**
    * The order matters. saveProxy must run while editingConfig still points at the previous
    * protocol, or that protocol's edits would be lost, so editingConfig is switched only at the
    * end. index must be 0 to 2.
    */
   final void loadProxy(int index) {
      this.saveProxy();
      this.lProxyHeading.setText(protocolHeadings[index]);
      ProxyConfig config = this.configs[index];
      this.fProxyHost.setText(config.getHost());
      // A port of 0 or less shows as an empty field, which matches the 0 that saveProxy stores for
      // text it cannot parse.
      this.fProxyPort.setText(config.getPort() > 0 ? "" + config.getPort() : "");
      this.bRequiresAuthentication.setSelected(config.isRequiresAuthentication());
      this.fProxyDomain.setText(config.getDomain());
      this.fProxyUsername.setText(config.getUsername());
      this.fProxyPassword.setText(config.getPassword());
      this.showDomainEditor = domainEditorFlags[index];
      this.editingConfig = config;
   }

   /**
    * Writes the editor fields into editingConfig, and does nothing before the first loadProxy.
    */
   private void saveProxy() {
      if (this.editingConfig != null) {
         this.editingConfig.setHost(this.fProxyHost.getText());

         try {
            // Integer.parseInt does not trim, so "8080" gives 8080, while "", "abc" or " 8080"
            // throw and store 0.
            this.editingConfig.setPort(Integer.parseInt(this.fProxyPort.getText()));
         } catch (Exception e) {
            this.editingConfig.setPort(0);
         }

         this.editingConfig.setRequiresAuthentication(this.bRequiresAuthentication.isSelected());
         this.editingConfig.setDomain(this.fProxyDomain.getText());
         this.editingConfig.setUsername(this.fProxyUsername.getText());
         // getPassword returns a char array, which is turned into a String for the config.
         this.editingConfig.setPassword(new String(this.fProxyPassword.getPassword()));
      }

   }

   @Override
   public boolean save() {
      // Flushing the editor first means edits to the protocol on screen reach configs before
      // super.save() runs.
      this.saveProxy();
      return super.save();
   }

   @Override
   protected ExternalProxyConfiguration getConfiguration() {
      return this.ctx.getConfiguration().getExternalProxyConfiguration();
   }

   @Override
   protected ExternalProxyConfiguration newConfiguration() {
      return new ExternalProxyConfiguration();
   }

   @Override
   protected void getPanelConfiguration(ExternalProxyConfiguration config) {
      // Each entry in configs is stored under its protocol id: 0 is http, 1 is https and 2 is
      // socks.
      for(int i = 0; i < 3; ++i) {
         config.setConfiguration(protocolIds[i], this.configs[i]);
      }

      config.setEnabled(this.bEnabled.isSelected());
      config.setBypassDomains(StringUtils.splitList(this.fExternalProxyBypass.getText()));
      config.setAlwaysBypassLocalhost(this.bAlwaysBypassLocalhost.isSelected());
   }

   @Override
   protected void setPanelConfiguration(ExternalProxyConfiguration config) {
      for(int i = 0; i < 3; ++i) {
         // Each protocol gets its getMutable() result, which the editor and the active checkboxes
         // then change.
         this.configs[i] = config.getConfiguration(protocolIds[i]).getMutable();
      }

      this.bEnabled.setSelected(config.isEnabled());
      this.fExternalProxyBypass.setText(StringUtils.joinLines(config.getBypassDomains()));
      this.bAlwaysBypassLocalhost.setSelected(config.isAlwaysBypassLocalhost());
      int selectedRow;
      // loadProxy first flushes the editor into the old editingConfig, which is no longer in
      // configs, so the newly loaded values are not overwritten. With no row selected, the fields
      // keep their previous text.
      if ((selectedRow = this.protocolsTable.getSelectedRow()) != -1) {
         this.loadProxy(selectedRow);
      }

      this.updateForm();
   }

   @Override
   protected void configurationUpdated() {
      this.ctx.getProxyManager().applyExternalProxyConfig();
   }

    /**
     * Two-column model for the protocol list. Column 0 is the editable active flag, read from and
     * written to configs, and column 1 is the display name. The rows follow protocolIds, so there
     * are three.
     */
    static class ProxyTypesTableModel extends AbstractTableModel {
       final ExternalProxySettingsPanel owner;

       public ProxyTypesTableModel(ExternalProxySettingsPanel externalProxySettingsPanel) {
          this.owner = externalProxySettingsPanel;
       }

       @Override
       public int getColumnCount() {
          return 2;
       }

       @Override
       public int getRowCount() {
          return ExternalProxySettingsPanel.protocolIds.length;
       }

       @Override
       public Object getValueAt(int rowIndex, int columnIndex) {
          switch(columnIndex) {
          case 0:
             if (this.owner.configs[rowIndex].isActive()) {
                return Boolean.TRUE;
             }

             return Boolean.FALSE;
          case 1:
             return ExternalProxySettingsPanel.protocolNames[rowIndex];
          default:
             return null;
          }
       }

       @Override
       public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
          switch(columnIndex) {
          case 0:
             // Only column 0 is written; other columns are ignored here, and isCellEditable allows
             // no others.
             this.owner.configs[rowIndex].setActive((Boolean)aValue);
          }

       }

       @Override
       public Class<?> getColumnClass(int columnIndex) {
          switch(columnIndex) {
          case 0:
             return Boolean.class;
          case 1:
             return String.class;
          default:
             return null;
          }
       }

       @Override
       public boolean isCellEditable(int rowIndex, int columnIndex) {
          switch(columnIndex) {
          case 0:
             return true;
          default:
             return false;
          }
       }
    }
}
