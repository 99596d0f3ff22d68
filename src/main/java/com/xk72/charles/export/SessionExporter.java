/*
 * Declares an export format for a session: its name, default file name and description, plus
 * writing a whole session to a file or to a stream.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface SessionExporter {
  String getFormatName();
  String getDefaultFileName();
  String getDescription();

  void exportToFile(Session session, File file) throws IOException;

  void exportToStream(Session session, OutputStream out) throws IOException;
}
