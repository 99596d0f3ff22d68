/*
 * Pairs a parsed descriptor set with where it came from, either a plain name or a URI; the public
 * constructors make exactly one of name and uri non-null.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;

import java.net.URI;

public final class DescriptorFile {
	public final DescriptorProtos.FileDescriptorSet descriptorSet;
	public final String name;
	public final URI uri;
	
	public DescriptorFile(DescriptorProtos.FileDescriptorSet descriptorSet, String name) {
		this(descriptorSet, name, null);
		// The null check can only follow the delegation, since this(...) must come first, so a
		// null descriptor set is reported before a null name.
		if (name == null) throw new NullPointerException();
	}
	
	public DescriptorFile(DescriptorProtos.FileDescriptorSet descriptorSet, URI uri) {
		this(descriptorSet, null, uri);
		if (uri == null) throw new NullPointerException();
	}
	
	private DescriptorFile(DescriptorProtos.FileDescriptorSet descriptorSet, String name, URI uri) {
		if (descriptorSet == null) throw new NullPointerException();
		this.descriptorSet = descriptorSet;
		this.name = name;
		this.uri = uri;
	}
}
