package com.xk72.util;

import com.renleto.util.ConnectionWrapper;
import com.renleto.util.ResourceFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps parsed resources by URI. A cached resource younger than the caller's timeout is used as it
 * is; an older one is fetched again conditionally (If-Modified-Since / If-None-Match) and kept when
 * the server answers 304.
 *
 * @param <T> the parsed resource type
 * @param <E> the exception the parser may throw
 */
public final class ResourceCache<T, E extends Exception> {
    private static final class Entry {
        Object value;
        long fetchedAt;
        long lastModified;
        String eTag;
    }

    private final ResourceFetcher fetcher;
    private final StreamParser parser;
    /**
     * Insertion order sets the order of getCachedLocations. Replacing an entry keeps its original
     * place.
     */
    private final Map<URI, Entry> entries = new LinkedHashMap<>();
    private int hits;
    private int misses;
    private int notModifieds;

    public ResourceCache(ResourceFetcher fetcher, StreamParser parser) {
        this.fetcher = fetcher;
        this.parser = parser;
    }

    /**
     * The resource at the URI. With useCache, a cached copy fetched less than timeoutMillis ago is
     * returned without asking the server. Parser failures (E) and I/O failures are thrown on.
     */
    @SuppressWarnings("unchecked")
    public T get(URI uri, boolean useCache, long timeoutMillis) throws IOException {
        Entry entry;
        synchronized (this) {
            entry = entries.get(uri);
            // A timeout of zero or less never counts as a hit.
            if (useCache && entry != null && System.currentTimeMillis() - entry.fetchedAt < timeoutMillis) {
                hits++;
                return (T) entry.value;
            }
        }
        // The fetch runs outside the lock, so a slow server blocks no other caller. Two callers
        // may fetch the same URI at once, and the last put wins.
        ConnectionWrapper response = fetcher.fetch(uri, entry != null ? entry.lastModified : 0, entry != null ? entry.eTag : null);
        if (entry != null && response.isNotModified()) {
            synchronized (this) {
                // A 304 restarts the entry's age but keeps its stored validators.
                entry.fetchedAt = System.currentTimeMillis();
                notModifieds++;
                return (T) entry.value;
            }
        }
        Entry fresh = new Entry();
        try (InputStream in = response.getInputStream()) {
            // If parsing throws, nothing is stored and any older entry stays in place.
            fresh.value = parser.parse(in);
        }
        fresh.fetchedAt = System.currentTimeMillis();
        fresh.lastModified = response.getLastModified();
        fresh.eTag = response.getETag();
        synchronized (this) {
            entries.put(uri, fresh);
            misses++;
        }
        return (T) fresh.value;
    }

    public synchronized void clear() {
        entries.clear();
        hits = 0;
        misses = 0;
        notModifieds = 0;
    }

    public synchronized int getSize() {
        return entries.size();
    }

    public synchronized int getHits() {
        return hits;
    }

    public synchronized int getMisses() {
        return misses;
    }

    public synchronized int getNotModifieds() {
        return notModifieds;
    }

    public synchronized List<URI> getCachedLocations() {
        return new ArrayList<>(entries.keySet());
    }
}
