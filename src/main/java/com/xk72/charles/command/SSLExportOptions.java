/*
 * Holds the name and export type for an SSL certificate export, plus an optional password, and
 * exposes all three through getters.
 */
package com.xk72.charles.command;

final class SSLExportOptions {
   private String name;
   private SSLCertificateCommand.SSLExportType exportType;
   private String password;

   /**
    * With this constructor the password stays null, so getPassword returns null.
    */
   public SSLExportOptions(String name, SSLCertificateCommand.SSLExportType exportType) {
      this.name = name;
      this.exportType = exportType;
   }

   public SSLExportOptions(String name, SSLCertificateCommand.SSLExportType exportType, String password) {
      this.name = name;
      this.exportType = exportType;
      this.password = password;
   }

   public final String getName() {
      return this.name;
   }

   public final SSLCertificateCommand.SSLExportType getExportType() {
      return this.exportType;
   }

   public final String getPassword() {
      return this.password;
   }
}
