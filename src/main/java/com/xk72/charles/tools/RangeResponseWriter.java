/*
 * Writes a partial-content body into the matching region of a file. The constructor opens the file
 * read-write, parses the response's Content-Range header and seeks to its first byte. Each write
 * then continues from the current file position, and close releases the file.
 */
package com.xk72.charles.tools;

import com.app.proxy.ProxyEvent;
import com.xk72.charles.lib.ContentRange;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;

/** Writes a partial response range to a file. */
final class RangeResponseWriter extends ResponseBodyWriter
{
   public RangeResponseWriter(ProxyEvent event, File savingFile) throws IOException
   {
      file = new RandomAccessFile(savingFile, "rw");
      
      String contentRangeField = event.getResponseHeader().getField("Content-Range");
      
      if (contentRangeField == null)
         throw new IOException("Partial response missing a Content-Range header");

      ContentRange contentRange;
      
      try
      {
         contentRange = ContentRange.parseContentRange(contentRangeField);
      }
      catch (ParseException ex)
      {
         // The parse error is rethrown as an IOException that keeps only its message, so callers
         // handle a single exception type.
         throw new IOException("Partial response Content-Range header malformed: " + ex.getMessage());
      }
      
      // For example, "bytes 500-999/2000" places the pointer at 500, so the chunk fills offsets
      // 500 to 999; seeking beyond the current end lets the write extend the file.
      file.seek(contentRange.getFirstBytePos());
   }
   
   @Override
   public final void write(byte bytes[], int len) throws IOException
   {
      file.write(bytes, 0, len);
   }

   @Override
   public final void close() throws IOException
   {
      file.close();
   }
   
   private RandomAccessFile file;
}
