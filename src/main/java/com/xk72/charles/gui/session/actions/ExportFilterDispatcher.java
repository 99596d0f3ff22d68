/*
 * Save target for the export chooser. It maps the filter the user picked to an exporter and passes
 * that exporter and the file to the export action's doExport. It holds the filter objects the
 * action created and compares them by reference, so each filter selects its own exporter, even
 * where two share an extension. It presets no file or filter and accepts the chosen file
 * unchanged.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.ExporterBase;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SummaryExporterBase;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class ExportFilterDispatcher implements SaveTarget {
  private ExtensionFileFilter sessionFileFilter;
  private ExtensionFileFilter csvFileFilter;
  private ExtensionFileFilter traceFileFilter;
  private ExtensionFileFilter xmlFileFilter;
  private ExtensionFileFilter xmlSessionFileFilter;
  private ExtensionFileFilter jsonFileFilter;
  private ExtensionFileFilter jsonSessionFileFilter;
  private ExtensionFileFilter harFileFilter;
  private AbstractExportAction exportAction;

  ExportFilterDispatcher(AbstractExportAction exportAction, ExtensionFileFilter sessionFileFilter, ExtensionFileFilter csvFileFilter,
                         ExtensionFileFilter traceFileFilter, ExtensionFileFilter xmlFileFilter,
                         ExtensionFileFilter xmlSessionFileFilter, ExtensionFileFilter jsonFileFilter, ExtensionFileFilter jsonSessionFileFilter,
                         ExtensionFileFilter harFileFilter) {
    this.exportAction = exportAction;
    this.sessionFileFilter = sessionFileFilter;
    this.csvFileFilter = csvFileFilter;
    this.traceFileFilter = traceFileFilter;
    this.xmlFileFilter = xmlFileFilter;
    this.xmlSessionFileFilter = xmlSessionFileFilter;
    this.jsonFileFilter = jsonFileFilter;
    this.jsonSessionFileFilter = jsonSessionFileFilter;
    this.harFileFilter = harFileFilter;
  }

  @Override
  public final File getFile() {
    return null;
  }

  @Override
  public final FileFilter getFileFilter() {
    return null;
  }

  /**
   * The file is returned as chosen, with no extension added here.
   */
  @Override
  public final File approveFile(File file) {
    return file;
  }

  /**
   * The chosen file is not stored, since saveToFile receives it directly.
   */
  @Override
  public final void setFile(File file) {
  }

  @Override
  public final void saveToFile(File file, FileFilter fileFilter) throws IOException {
    ExporterBase exporter;
    // An equal but separate filter object would fail every == test and reach the IOException.
    if (fileFilter == sessionFileFilter) {
      exporter = new SessionFileExporter();
    } else if (fileFilter == csvFileFilter) {
      exporter = new CsvExporter();
    } else if (fileFilter == traceFileFilter) {
      exporter = new TraceExporter();
    } else if (fileFilter == xmlFileFilter) {
      exporter = new XmlSummaryExporter();
    } else if (fileFilter == xmlSessionFileFilter) {
      exporter = new SummaryExporterBase();
    } else if (fileFilter == jsonFileFilter) {
      exporter = new JsonSummaryExporter();
    } else if (fileFilter == jsonSessionFileFilter) {
      exporter = new JsonSessionExporter();
    } else if (fileFilter == harFileFilter) {
      exporter = new HarExporter();
    } else {
      // Any filter that is not one of the eight held here, including null, ends here, and doExport
      // is not called.
      throw new IOException("Unknown export type: " + fileFilter);
    }

    exportAction.doExport(exporter, file);
  }
}
