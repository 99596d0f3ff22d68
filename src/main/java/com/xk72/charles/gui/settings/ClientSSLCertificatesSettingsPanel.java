package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Settings panel listing client SSL certificates, with a form to edit each entry.
 */
public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {
   private final ClientSSLCertificatesSettingsPanel$MyTableModel tableModel;

   public ClientSSLCertificatesSettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));
      this.setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.help"));
      ClientSSLCertificatesConfiguration certificatesConfiguration = this.ctx.getConfiguration().getClientSSLCertificatesConfiguration();
      this.add(LayoutFactory.createBlurb(this.ctx.getBundle().getString("settings.clientSSLCertificates.blurb")));
      this.tableModel = new ClientSSLCertificatesSettingsPanel$MyTableModel(this, certificatesConfiguration.getCertificates());
      DialogPlacement dialogPlacement = new DialogPlacement(new CheckColumnTableModel(this.tableModel), new ClientSSLCertificatesTableSetup(this));
      dialogPlacement.setForm(new ClientSSLCertificatesSettingsPanel$MyFormPanel(this, this));
      // Leaves 100 units for the table before the split where the edit form starts.
      dialogPlacement.setSplitPosition(100);
      dialogPlacement.setParent(this);
   }

   @Override
   public boolean save() {
      ClientSSLCertificatesConfiguration certificatesConfiguration = this.ctx.getConfiguration().getClientSSLCertificatesConfiguration();
      // Collects file aliases of the certificates that existed before this save.
      Set originalAliases = new HashSet();
      Iterator it = certificatesConfiguration.getCertificates().iterator();

      while(it.hasNext()) {
         ClientSSLCertificatesConfiguration.ClientSSLCertificate original;
         if ((original = (ClientSSLCertificatesConfiguration.ClientSSLCertificate)it.next()).getCertificate() != null) {
            // Entries without a certificate have no stored file, so they are skipped here and
            // below.
            originalAliases.add(original.getCertificate().getFileAlias());
         }
      }

      // Replacing the list before the second pass means aliases are compared against what is now
      // saved.
      certificatesConfiguration.setCertificates(this.tableModel.getRows());
      it = certificatesConfiguration.getCertificates().iterator();

      while(it.hasNext()) {
         ClientSSLCertificatesConfiguration.ClientSSLCertificate current;
         if ((current = (ClientSSLCertificatesConfiguration.ClientSSLCertificate)it.next()).getCertificate() != null) {
            // Any alias still in use is kept; what remains in the set was dropped by the user.
            originalAliases.remove(current.getCertificate().getFileAlias());
         }
      }

      it = originalAliases.iterator();

      while(it.hasNext()) {
         String deletedAlias = (String)it.next();
         // Removes each orphaned certificate file; for an unchanged list the set is empty and
         // nothing is deleted.
         this.ctx.getFileStore().deleteFile(deletedAlias);
      }

      return true;
   }

   public void updateForm() {
   }
}
