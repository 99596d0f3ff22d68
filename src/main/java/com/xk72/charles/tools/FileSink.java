/*
 * Streams response-body bytes straight into a file that is opened at construction, which truncates
 * any existing file. Call close to release the file handle.
 */
package com.xk72.charles.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileSink extends ResponseBodyWriter {
    private FileOutputStream outputStream;

    public FileSink(final File file) throws FileNotFoundException {
        outputStream = new FileOutputStream(file);
    }

    @Override
    public void write(final byte[] bytes, final int size) throws IOException {
        // Only the first size bytes of the buffer are written, so a larger reused buffer is fine.
        outputStream.write(bytes, 0, size);
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
