/*
 * Accepts file names ending in .cfg.xml, except the exact name default.cfg.xml, so it can be used
 * as a directory listing filter.
 */
package com.xk72.charles;

import java.io.File;
import java.io.FilenameFilter;

final class ConfigFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String fn) {
        if (fn.endsWith(".cfg.xml") && !fn.equals("default.cfg.xml")) {
            return true;
        }
        return false;
    }
}
