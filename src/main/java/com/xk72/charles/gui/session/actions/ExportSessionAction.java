/*
 * Exports one session to a file in the format picked in the save dialog. It suggests the given
 * file name, or "Untitled" when that name is null.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.Exporter;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public class ExportSessionAction extends AbstractExportAction {
  private final Session session;
  private final String defaultFileName;

  public ExportSessionAction(Session session, String defaultFileName) {
    this.session = session;
    this.defaultFileName = defaultFileName;
  }

  @Override
  public void doExport(Exporter exporter, File file) throws IOException {
    // The whole session is passed, so every transaction it holds goes to the chosen exporter.
    exporter.exportToFile(session, file);
  }

  @Override
  protected String defaultFilename() {
    return defaultFileName != null ? defaultFileName : "Untitled";
  }
}
