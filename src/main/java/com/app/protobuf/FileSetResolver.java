/*
 * Builds descriptor file sets by appending descriptor sets fetched from URIs to an existing set.
 * Fetching and parsing go through one resource cache, built from an HTTP fetcher and a parser that
 * is given this resolver. Each new set carries a loader bound to this resolver and to the same
 * cache flag and timeout, so later fetches reuse the cache. Checked exceptions from fetching or
 * parsing reach the caller without being declared.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.renleto.util.HttpResourceFetcher;
import com.xk72.util.ResourceCache;

import java.net.URI;
import java.net.URISyntaxException;

public final class FileSetResolver {
	/**
	 * Package-visible so UriSetLoader can fetch through this same cache.
	 */
	final ResourceCache<DescriptorProtos.FileDescriptorSet, DescriptorValidationException> cache =
			new ResourceCache<DescriptorProtos.FileDescriptorSet, DescriptorValidationException>(
					new HttpResourceFetcher(),
					new DescriptorSetParser(this));
	private DescriptorRegistry config;
	
	public FileSetResolver(DescriptorRegistry config) {
		this.config = config;
	}
	
	public final ResourceCache<DescriptorProtos.FileDescriptorSet, DescriptorValidationException> getCache() {
		return cache;
	}
	
	public final DescriptorFileSet getSource() {
		return config.getFileSet();
	}
	
	public final DescriptorFileSet loadFromPaths(boolean useCache, long timeoutMillis, String paths) {
		return loadFromPaths(config.getFileSet(), useCache, timeoutMillis, paths);
	}
	
	/**
	 * Existing files keep their positions and new ones follow in the order given: two old files
	 * and paths "a b" give four entries, with a at index 2 and b at index 3.
	 */
	public final DescriptorFileSet loadFromPaths(DescriptorFileSet fileSet, boolean useCache, long timeoutMillis, String paths) {
		try {
			DescriptorFile[] oldfiles = fileSet.getFiles();
			
			URI[] newuris = parseUris(paths);
			
			DescriptorFile[] newfiles = new DescriptorFile[oldfiles.length + newuris.length];
			System.arraycopy(oldfiles, 0, newfiles, 0, oldfiles.length);
			
			for (int i=0; i<newuris.length; i++) {
				newfiles[oldfiles.length+i] = new DescriptorFile(cache.get(newuris[i], useCache, timeoutMillis), newuris[i]);
			}
			
			return new DescriptorFileSet(new UriSetLoader(this, useCache, timeoutMillis), newfiles);
		} catch (Throwable t) {
			// sneakyThrow never returns, so this throw only satisfies the compiler.
			throw sneakyThrow(t);
		}
	}
	
	//Space-separated list of URIs
	private static URI[] parseUris(String paths) throws URISyntaxException {
		paths = paths.trim();
		// Splits on single spaces after trimming the ends, so each URI must be separated from the
		// next by one space.
		String[] split = paths.split(" ");
		
		URI[] newuris = new URI[split.length];
		for (int i=0; i<newuris.length; i++) {
			newuris[i] = new URI(split[i].trim());
		}
		return newuris;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
