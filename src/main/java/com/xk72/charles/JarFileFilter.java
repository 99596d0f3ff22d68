/*
 * Accepts only files whose name ends in ".jar"; endsWith makes the match case-sensitive.
 */
package com.xk72.charles;

import java.io.File;
import java.io.FileFilter;

final class JarFileFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        return file.getName().endsWith(".jar");
    }
}
