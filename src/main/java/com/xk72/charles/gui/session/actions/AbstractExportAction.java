/*
 * Shows a save dialog listing the export formats and routes the chosen file and format to the
 * subclass through an ExportFilterDispatcher. Subclasses supply what is exported through doExport
 * and the suggested name through defaultFilename.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.Exporter;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public abstract class AbstractExportAction extends AbstractAction {
  public AbstractExportAction() {
  }

  public AbstractExportAction(String titleKey) {
    super(titleKey);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Each format gets its own filter object, and the dispatcher tells them apart by identity, not
    // by extension. Two filters share "chlsx" and two share "chlsj", yet each still maps to its
    // own exporter.
    ExtensionFileFilter sessionFileFilter = new ExtensionFileFilter("chls", "Charles Session File");
    ExtensionFileFilter csvFileFilter = new ExtensionFileFilter("csv", "Comma Separated File");
    ExtensionFileFilter traceFileFilter = new ExtensionFileFilter("trace", "HTTP Trace File");
    ExtensionFileFilter xmlFileFilter = new ExtensionFileFilter("chlsx", "XML Summary File");
    ExtensionFileFilter xmlSessionFileFilter = new ExtensionFileFilter("chlsx", "XML Session File");
    ExtensionFileFilter jsonFileFilter = new ExtensionFileFilter("chlsj", "JSON Summary File");
    ExtensionFileFilter jsonSessionFileFilter = new ExtensionFileFilter("chlsj", "JSON Session File");
    ExtensionFileFilter harFileFilter = new ExtensionFileFilter("har", "HTTP Archive");

    final JFileChooser fileChooser = FileChooserUtil.configuredFileChooser();
    // With the accept-all filter removed, the user must pick one of the formats listed below.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(sessionFileFilter);
    fileChooser.addChoosableFileFilter(csvFileFilter);
    fileChooser.addChoosableFileFilter(traceFileFilter);
    fileChooser.addChoosableFileFilter(xmlFileFilter);
    fileChooser.addChoosableFileFilter(xmlSessionFileFilter);
    fileChooser.addChoosableFileFilter(jsonFileFilter);
    fileChooser.addChoosableFileFilter(jsonSessionFileFilter);
    fileChooser.addChoosableFileFilter(harFileFilter);
    fileChooser.setFileFilter(sessionFileFilter);

    // The dispatcher receives these same filter objects; new ones created here would not match its
    // identity checks.
    FileChooserUtil.saveFileNamed(fileChooser, defaultFilename(),
        new ExportFilterDispatcher(this, sessionFileFilter, csvFileFilter,
            traceFileFilter, xmlFileFilter, xmlSessionFileFilter, jsonFileFilter,
            jsonSessionFileFilter, harFileFilter));
  }

  /**
   * Called by the dispatcher with an exporter matching the chosen format; any IOException
   * propagates back to the save call.
   */
  public abstract void doExport(Exporter exporter, File file) throws IOException;

  protected abstract String defaultFilename();
}
