/*
 * Limits a Swing file chooser to directories and to files whose extension after the last dot
 * matches one in a list. It also builds the chooser's description from a label plus that list.
 */
package com.xk72.charles.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension (the text after the last dot) is one of the
 * filter's extensions, ignoring case. The description shown in a file chooser lists the extensions
 * after the label unless that is switched off.
 */
public class ExtensionFileFilter extends FileFilter {
    private final List<String> extensions = new ArrayList<String>();
    private String description;
    private boolean showExtensions = true;

    public ExtensionFileFilter() {
    }

    public ExtensionFileFilter(String extension) {
        this(extension, null);
    }

    public ExtensionFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
    }

    public ExtensionFileFilter(String[] extensions, String description) {
        for (String extension : extensions) {
            addExtension(extension);
        }
        this.description = description;
    }

    public void addExtension(String extension) {
        // Stored lowercased with the ROOT locale, so accept's lowercased suffix matches whatever
        // the case or the default locale. Duplicates are not removed.
        extensions.add(extension.toLowerCase(Locale.ROOT));
    }

    public void addExtensions(Collection<String> extensions) {
        for (String extension : extensions) {
            addExtension(extension);
        }
    }

    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * The first extension added, used to complete a file name typed without one.
     */
    public String getExtension() {
        // Null when no extension was added.
        return extensions.isEmpty() ? null : extensions.get(0);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShowExtensions(boolean showExtensions) {
        this.showExtensions = showExtensions;
    }

    @Override
    public boolean accept(File file) {
        // A null file is rejected rather than causing an exception.
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        // With no dot a file is rejected. "archive.tar.gz" gives "gz", and a name ending in a dot
        // gives an empty suffix.
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription() {
        // With showExtensions off or no extensions, the plain description is returned, which may
        // be null.
        if (!showExtensions || extensions.isEmpty()) {
            return description;
        }
        StringBuilder sb = new StringBuilder();
        // Example: description "Archives" with zip and jar gives "Archives (*.zip, *.jar)"; a null
        // description gives "*.zip, *.jar".
        if (description != null) {
            sb.append(description).append(" (");
        }
        for (int i = 0; i < extensions.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("*.").append(extensions.get(i));
        }
        if (description != null) {
            sb.append(')');
        }
        return sb.toString();
    }
}
