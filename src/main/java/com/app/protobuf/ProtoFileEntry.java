/*
 * Holds one file descriptor proto together with the descriptor file it came from; fileDescriptor
 * is left unset by the constructor and stays mutable so it can be filled in later.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.FileDescriptor;

final class ProtoFileEntry {
	public final DescriptorFile source;
	
	public final DescriptorProtos.FileDescriptorProto fileProto;
	public FileDescriptor fileDescriptor;
	
	public ProtoFileEntry(DescriptorFile source, FileDescriptorProto fileProto) {
		this.source = source;
		this.fileProto = fileProto;
	}
}
