/*
 * Decodes messages of one descriptor type into dynamic messages. The input can be JSON, a single
 * binary message, or a stream of length-delimited binary messages; binary parsing uses the wrapped
 * extension registry. Every decoded message passes through finish, which subclasses can override
 * to post-process results. The streaming and untyped flags return fixed answers here that
 * subclasses may override.
 */
package com.app.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.DynamicMessage.Builder;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.JsonFormat.TypeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class MessageCodec {
	private final Descriptor descriptor;
	private final ExtensionRegistryWrapper registry;
	
	public MessageCodec(Descriptor descriptor, ExtensionRegistryWrapper registry) {
		this.descriptor = descriptor;
		this.registry = registry;
	}
	
	public boolean supportsStreaming() {
		return false;
	}
	
	/**
	 * True for a decoder of messages whose type is not known, which shows every field as unknown.
	 */
	public boolean isUntyped() {
		return false;
	}
	
	public final ExtensionRegistryWrapper getRegistry() {
		return registry;
	}
	
	public final Descriptor getDescriptor() {
		return descriptor;
	}
	
	public final Message parseJson(TypeRegistry typeRegistry, Reader reader) throws IOException {
		Builder builder = DynamicMessage.newBuilder(descriptor);
		JsonFormat.parser().usingTypeRegistry(typeRegistry).merge(reader, builder);
		// buildPartial accepts JSON input with required fields missing, while the delimited path
		// below uses build.
		return finish(builder.buildPartial());
	}
	
	public final Message parseBinary(InputStream in) throws IOException {
		return finish(DynamicMessage.parseFrom(descriptor, in, registry.getRegistry()));
	}
	
	public final List<Message> parse(InputStream in, boolean delimiter) throws InvalidProtocolBufferException, IOException {
		List<Message> all = new ArrayList<Message>();
		if (delimiter) {
			// A fresh builder is made for each message. mergeDelimitedFrom returns false at a
			// clean end of stream, which ends the loop, so an empty stream yields an empty list.
			for (Builder builder; (builder = DynamicMessage.newBuilder(descriptor)).mergeDelimitedFrom(in, registry.getRegistry());) {
				all.add(finish(builder.build()));
			}
		} else {
			// Without delimiters the whole stream is read as one message, so the list always holds
			// exactly one entry.
			all.add(parseBinary(in));
		}
		return all;
	}
	
	protected Message finish(Message msg) {
		return msg;
	}
}
