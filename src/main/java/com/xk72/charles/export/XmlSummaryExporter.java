package com.xk72.charles.export;

/**
 * Supplies only the description, and its body writer adds no output.
 */
public class XmlSummaryExporter extends SummaryExporterBase
{
  private static String description = "XML Summary File";

  /** Returns the human readable description of the export format. */
  @Override
  public final String getDescription()
  {
    return description;
  }

  /** Writes nothing. */
  @Override
  protected final void writeBody(byte[] basicSummary, String extraData, boolean printTitle)
  {
  }
}
