/*
 * Binds a resolver's cache to a fixed cache flag and timeout, so a descriptor file set can fetch
 * more descriptor sets by URI later.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

/*
 * Fetches a DescriptorProtos.FileDescriptorSet for a URI through the resolver's cache.
 */
final class UriSetLoader implements DescriptorFetcher {
	private boolean useCache;
	private long timeoutMillis;
	private FileSetResolver owner;
	
	UriSetLoader(FileSetResolver owner, boolean useCache, long timeoutMillis) {
		this.owner = owner;
		this.useCache = useCache;
		this.timeoutMillis = timeoutMillis;
	}
	
	@Override
	public final DescriptorProtos.FileDescriptorSet fetch(URI uri) {
		try {
			// IOException is rethrown as UncheckedIOException because this fetch declares no
			// checked exceptions.
			return owner.cache.get(uri, useCache, timeoutMillis);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
