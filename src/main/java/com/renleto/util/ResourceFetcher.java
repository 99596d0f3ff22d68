package com.renleto.util;

import java.io.IOException;
import java.net.URI;

/**
 * Fetches a resource, conditionally when a last-modified time (above 0) or an ETag from an
 * earlier fetch is given.
 */
public interface ResourceFetcher {
    ConnectionWrapper fetch(URI url, long ifModifiedSince, String eTag) throws IOException;
}
