package com.renleto.util;

import java.io.File;
import java.io.IOException;

/**
 * Writes or reads one file, e.g. the temporary file that FileCopier.writeAtomically then moves
 * into place.
 */
public interface FileProcessor {
    void process(File file) throws IOException;
}
