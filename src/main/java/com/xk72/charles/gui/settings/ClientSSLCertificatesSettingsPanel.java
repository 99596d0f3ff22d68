/*
 * Settings panel for client SSL certificates: a table of entries, each pairing a location with a
 * certificate, with each row edited in MyFormPanel. MyTableModel starts from clones of the
 * configured entries, so edits stay in the table until save() stores the rows into the
 * ClientSSLCertificatesConfiguration. save() also deletes from the file store any certificate file
 * whose alias was in use before the save but is used by no remaining entry. MyFormPanel wires its
 * Choose button to a ClientCertificateImportAction, and showCertificate records the certificate
 * that the form will store.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.ssl.CertificateConfiguration;
import java.awt.Component;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import net.miginfocom.swing.MigLayout;

public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {
   private final MyTableModel tableModel;

   public ClientSSLCertificatesSettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));
      this.setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.help"));
      ClientSSLCertificatesConfiguration certificatesConfiguration = this.ctx.getConfiguration().getClientSSLCertificatesConfiguration();
      this.add(LayoutFactory.wrappedText(this.ctx.getBundle().getString("settings.clientSSLCertificates.blurb")));
      // The table starts from the certificates configured when the panel is built.
      this.tableModel = new MyTableModel(this, certificatesConfiguration.getCertificates());
      DialogPlacement dialogPlacement = new DialogPlacement(new CheckColumnTableModel(this.tableModel), new ClientSSLCertificatesTableSetup(this));
      // Rows are edited through MyFormPanel, and this panel is both its owner and its parent
      // component.
      dialogPlacement.setRowHandler(new ClientSSLCertificatesSettingsPanel.MyFormPanel(this, this));
      // The table is 100 units high.
      dialogPlacement.setRowHeight(100);
      dialogPlacement.addTo(this);
   }

   /**
    * Works out which stored certificate files are no longer referenced. It gathers the aliases
    * used before, replaces the list, drops aliases that are still in use and deletes the rest. For
    * example, aliases {a, b} before and {b, c} after leave {a}, so only file a is deleted. It
    * always returns true.
    */
   @Override
   public boolean save() {
      ClientSSLCertificatesConfiguration certificatesConfiguration = this.ctx.getConfiguration().getClientSSLCertificatesConfiguration();
      Set originalAliases = new HashSet();
      Iterator it = certificatesConfiguration.getCertificates().iterator();

      while(it.hasNext()) {
         ClientSSLCertificatesConfiguration.ClientSSLCertificate original;
         // Entries with no certificate have no file alias and are skipped.
         if ((original = (ClientSSLCertificatesConfiguration.ClientSSLCertificate)it.next()).getCertificate() != null) {
            originalAliases.add(original.getCertificate().getFileAlias());
         }
      }

      certificatesConfiguration.setCertificates(this.tableModel.getRows());
      // The list is read again after setCertificates, so this pass sees the edited entries.
      it = certificatesConfiguration.getCertificates().iterator();

      while(it.hasNext()) {
         ClientSSLCertificatesConfiguration.ClientSSLCertificate current;
         if ((current = (ClientSSLCertificatesConfiguration.ClientSSLCertificate)it.next()).getCertificate() != null) {
            // An alias still used by any remaining entry survives, even if it is now on a
            // different row.
            originalAliases.remove(current.getCertificate().getFileAlias());
         }
      }

      it = originalAliases.iterator();

      while(it.hasNext()) {
         String deletedAlias = (String)it.next();
         // Only aliases that were used before and are used by no entry now reach this point, so a
         // file still in use is never deleted.
         this.ctx.getFileStore().deleteFile(deletedAlias);
      }

      return true;
   }

   public void updateForm() {
   }

    /**
     * Form that edits one ClientSSLCertificate. setValue loads the entry into the location field
     * and the certificate label, and save() writes both back into that same entry object. The
     * chosen certificate is held in the certificate field until save(), so only save() changes the
     * entry itself.
     */
    static class MyFormPanel extends AbstractSettingsFormPanel<ClientSSLCertificatesConfiguration.ClientSSLCertificate> {
       private static final String noCertificateText = "No Certificate";
       private final LocationField source;
       final JLabel certificateName;
       private ClientSSLCertificatesConfiguration.ClientSSLCertificate value;
       CertificateConfiguration certificate;
       final ClientSSLCertificatesSettingsPanel owner;

       public MyFormPanel(ClientSSLCertificatesSettingsPanel clientSSLCertificatesSettingsPanel, Component parent) {
          super("Edit Client SSL Certificate", parent);
          this.owner = clientSSLCertificatesSettingsPanel;
          this.setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));
          this.source = new LocationField(null, false, false);
          this.add(this.source.getComponent());
          this.certificateName = new JLabel();
          JButton chooseButton = new JButton("Choose");
          JPanel certificatePanel = new JPanel(new MigLayout("wrap,fill", "[fill,grow][]"));
          certificatePanel.add(this.certificateName);
          certificatePanel.add(chooseButton, "wmin button");
          this.add(certificatePanel);
          String blurb;
          // The blurb is added only when the bundle returns a non-null, non-empty string, so a
          // blank text adds no empty area.
          if ((blurb = this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb")) != null && blurb.length() > 0) {
             this.add(LayoutFactory.wrappedText(blurb), "span,left,growx");
          }

          chooseButton.addActionListener(new ClientCertificateImportAction(this, clientSSLCertificatesSettingsPanel));
       }

       /**
        * Sets the pending certificate and its label; null shows "No Certificate". The entry is not
        * touched until save() copies this field into it.
        */
       void showCertificate(CertificateConfiguration configuration) {
          this.certificate = configuration;
          if (configuration != null) {
             this.certificateName.setText(this.certificate.getName());
          } else {
             this.certificateName.setText("No Certificate");
          }
       }

       @Override
       public void setValue(ClientSSLCertificatesConfiguration.ClientSSLCertificate value) {
          // value must not be null, because its certificate and location are read straight away.
          // The form keeps the entry object itself, and save() writes into it.
          this.value = value;
          this.certificate = value.getCertificate();
          this.source.setLocation(value.getLocation());
          if (value.getCertificate() != null) {
             this.certificateName.setText(value.getCertificate().getName());
          } else {
             this.certificateName.setText("No Certificate");
          }
       }

       @Override
       public ClientSSLCertificatesConfiguration.ClientSSLCertificate getValue() {
          return this.value;
       }

       @Override
       public boolean preSave() throws SettingsException {
          return super.preSave();
       }

       @Override
       public boolean save() {
          // The location and the pending certificate both go into the entry passed to setValue,
          // and getValue then returns that same object.
          this.value.setLocation(this.source.getLocation());
          this.value.setCertificate(this.certificate);
          return true;
       }
    }

    /**
     * The certificates as edited: copies of the saved entries, with their location and certificate
     * name; the enabled column is added by CheckColumnTableModel.
     */
    static class MyTableModel extends AbstractRowsTableModel<ClientSSLCertificatesConfiguration.ClientSSLCertificate> {
        private final ClientSSLCertificatesSettingsPanel panel;

        MyTableModel(ClientSSLCertificatesSettingsPanel panel, List<ClientSSLCertificatesConfiguration.ClientSSLCertificate> certificates) {
            // The list is presized to the source size and filled with clones, so the table edits
            // those clones and not the configured entries.
            super(new ArrayList<ClientSSLCertificatesConfiguration.ClientSSLCertificate>(certificates.size()));
            this.panel = panel;
            for (ClientSSLCertificatesConfiguration.ClientSSLCertificate certificate : certificates) {
                rows.add(certificate.clone());
            }
        }

        @Override
        public ClientSSLCertificatesConfiguration.ClientSSLCertificate newRow() {
            return new ClientSSLCertificatesConfiguration.ClientSSLCertificate();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            // Any column other than 0 is named Certificate; with two columns that is column 1.
            return column == 0 ? "Location" : "Certificate";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ClientSSLCertificatesConfiguration.ClientSSLCertificate row = getRowAt(rowIndex);
            if (columnIndex == 0) {
                // A missing location or certificate gives a null cell, not an empty string.
                return row.getLocation() != null ? row.getLocation().toString() : null;
            }
            return row.getCertificate() != null ? row.getCertificate().getName() : null;
        }
    }
}
