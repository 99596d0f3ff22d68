package com.xk72.charles.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Keeps private copies of files the user imports (such as certificates) in one directory. Each
 * copy is known by the alias importFile returns, so the original may be moved or deleted.
 */
public class FileStore {

    private final File directory;

    public FileStore(File directory) {
        this.directory = directory;
    }

    /**
     * Copies the file into the store and returns its alias.
     */
    public synchronized String importFile(File file) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Failed to create file store directory " + directory);
        }
        // A random UUID has no slash and no leading dot, so getFile accepts it.
        String alias = UUID.randomUUID().toString();
        // With no copy options, Files.copy throws if the target already exists.
        Files.copy(file.toPath(), getFile(alias).toPath());
        return alias;
    }

    /**
     * The stored copy for an alias; the alias may not name a path outside the store.
     */
    public File getFile(String alias) {
        // Rejects separators and a leading dot, so aliases such as "..", "../x" or ".x" are
        // refused.
        if (alias.indexOf('/') != -1 || alias.indexOf('\\') != -1 || alias.startsWith(".")) {
            throw new IllegalArgumentException("Invalid file store alias: " + alias);
        }
        return new File(directory, alias);
    }

    /**
     * Deletes the stored copy; returns false if there was none.
     */
    public synchronized boolean deleteFile(String alias) {
        // Throws on an invalid alias rather than returning false.
        return getFile(alias).delete();
    }
}
