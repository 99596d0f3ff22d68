/*
 * Groups file and stream helpers with a small holder object. An instance pairs a RepeatContext
 * with the HttpRemoteConnection it handed out: RepeatBase gets one from RepeatContext.acquire,
 * uses its endpoint for the relay, and passes it back to RepeatContext.release. The static methods
 * copy streams with an 8192-byte buffer, write a file by filling a temp file and moving it into
 * place, probe a directory for writability, read a stream fully or as text, and extract a zip
 * archive. Several of them rethrow checked I/O errors undeclared through sneakyThrow.
 */
package com.xk72.charles.repeat;

import com.renleto.util.FileProcessor;
import com.xk72.proxy.http.HttpRemoteConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCopier {
  private HttpRemoteConnection endPoint;
  private RepeatContext request;
  private static final int BUFFER_SIZE = 8192;

  public FileCopier(RepeatContext request, HttpRemoteConnection endPoint) {
    this.request = request;
    this.endPoint = endPoint;
  }

  public final RepeatContext getRequest() {
    return this.request;
  }

  public final HttpRemoteConnection getEndPoint() {
    return this.endPoint;
  }

  /**
   * Leaves both request and endPoint null.
   */
  public FileCopier() {
  }

  /**
   * @return false if we couldn't write a new file into directory
   */
  public static boolean canWriteDirectory(File directory) {
      // A missing directory is created first, along with its parents; if that fails the directory
      // counts as not writable.
      if (! directory.isDirectory()) {
        if (! directory.mkdirs()) {
          return false;
        }
      }
      // The probe file is named after the current millisecond plus ".tmp"; createNewFile returns
      // false if that name already exists, which also reports not writable.
      File testFile = new File(directory, String.valueOf(System.currentTimeMillis()) + ".tmp");
      try {
        return testFile.createNewFile();
      } catch (IOException e) {
        return false;
      } finally {
        // Runs on every outcome, so a successful probe leaves no file behind.
        testFile.delete();
      }
    }

    /**
     * Lets processor fill a fresh temp file and only then moves it onto fileToSet, so the target
     * is not touched until the content is complete.
     */
    public static void writeAtomically(File fileToSet, FileProcessor processor) throws IOException {
        if (fileToSet.getParentFile() != null && !fileToSet.getParentFile().exists()) {
            fileToSet.getParentFile().mkdirs();
        }
        // A null suffix gives a name like charles<digits>.tmp in the system temp directory, which
        // may sit on another file system than the target; that is one case where renameTo fails.
        File tempFile = File.createTempFile("charles", null);
        try {
            processor.process(tempFile);
        } catch (IOException | RuntimeException e){
            // On failure the partial temp file is removed and the original exception propagates,
            // leaving the target as it was.
            tempFile.delete();
            throw e;
        }
        if (!tempFile.renameTo(fileToSet)) {
            // If the rename failed because the target exists, delete it and retry; if the target
            // was absent, or the delete or retry fails, fall through to copying.
            if (fileToSet.exists() && fileToSet.delete() && tempFile.renameTo(fileToSet)) return;
            // This fallback logic isn't atomic
            copyFile(tempFile, fileToSet);
            tempFile.delete();
        }
    }

  public static void copyFile(File source, File destination) {
    try {
      // copyAndClose closes both streams; any exception, checked or not, escapes without being
      // declared.
      FileCopier.copyAndClose(new FileInputStream(source), new FileOutputStream(destination));
    }
    catch (Throwable throwable) {
      throw FileCopier.<RuntimeException>sneakyThrow(throwable);
    }
  }

  // I/O errors are rethrown without being declared
  public static void copyStream(InputStream in, OutputStream out) {
    // Copies until read returns -1; neither stream is flushed or closed here, so the caller owns
    // both.
    try {
      byte[] buffer = new byte[8192];
      int bytesRead = in.read(buffer, 0, 8192);
      while (bytesRead != -1) {
        out.write(buffer, 0, bytesRead);
        bytesRead = in.read(buffer, 0, 8192);
      }
    }
    catch (Throwable throwable) {
      throw FileCopier.<RuntimeException>sneakyThrow(throwable);
    }
  }

  /**
   * Same loop as copyStream, but IOException propagates as declared instead of through
   * sneakyThrow.
   */
  public static void copyStreamOrThrow(InputStream in, OutputStream out, int bufferSize) throws IOException {
    byte[] buffer = new byte[8192];
    int bytesRead = in.read(buffer, 0, 8192);
    while (bytesRead != -1) {
      out.write(buffer, 0, bytesRead);
      bytesRead = in.read(buffer, 0, 8192);
    }
  }

  /**
   * Closes the input and then the output; the nested finally blocks close the output even when
   * copying or closing the input throws.
   */
  public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
    try {
      try {
        FileCopier.copyStream(in, out);
      }
      finally {
        in.close();
      }
    }
    finally {
      out.close();
    }
  }

  public static String readString(InputStream in, String charset) throws IOException {
    StringWriter writer = new StringWriter();
    // An unknown charset name fails here with UnsupportedEncodingException before anything is
    // read; this method does not close in.
    InputStreamReader reader = new InputStreamReader(in, charset);
    char[] buffer = new char[8192];
    int charsRead = reader.read(buffer, 0, buffer.length);
    while (charsRead != -1) {
      writer.write(buffer, 0, charsRead);
      charsRead = reader.read(buffer, 0, buffer.length);
    }
    writer.close();
    return writer.toString();
  }

  /**
   * Reads until the buffer is full or the stream ends and returns the count; a short count means
   * end of stream. E.g. a 10-byte buffer filled by reads of 6 then 4 returns 10, and the following
   * zero-length read ends the loop. An empty buffer returns 0.
   */
  public static int readFully(InputStream in, byte[] buffer) throws IOException {
    int totalBytesRead = 0;
    int remainingBytes = buffer.length;
    int bytesRead = in.read(buffer, totalBytesRead, remainingBytes);
    while (bytesRead != -1 && remainingBytes > 0) {
      totalBytesRead += bytesRead;
      remainingBytes -= bytesRead;
      bytesRead = in.read(buffer, totalBytesRead, remainingBytes);
    }
    return totalBytesRead;
  }

  /**
   * Writes each entry under destinationDir by its entry name; directory entries use mkdir, so a
   * parent directory must appear earlier in the archive.
   */
  private static void unzip(InputStream compressedStream, File destinationDir) throws IOException {
    ZipInputStream zipStream = new ZipInputStream(compressedStream);
    ZipEntry zipEntry = zipStream.getNextEntry();
    while (zipEntry != null) {
      File file = new File(destinationDir, zipEntry.getName());
      if (zipEntry.isDirectory()) {
        file.mkdir();
      } else {
        FileOutputStream fileOut = new FileOutputStream(file);
        // ZipInputStream reads return -1 at the end of the current entry, so this copies exactly
        // one entry.
        FileCopier.copyStream(zipStream, fileOut);
        fileOut.close();
      }
      zipEntry = zipStream.getNextEntry();
    }
  }

  // Throws a checked exception without the compiler requiring it to be declared
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so nothing is checked at run time; the RuntimeException return value is
    // never produced and only lets callers write throw sneakyThrow(t), so the compiler knows
    // control stops there.
    throw (T) thrown;
  }
}
