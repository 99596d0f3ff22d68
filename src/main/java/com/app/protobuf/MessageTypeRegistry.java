/*
 * Turns the file protos in a group of serialized descriptor sets into built protobuf descriptors,
 * and indexes every message type by full name together with an extension registry for decoding.
 * The constructor first collects file protos by name, then builds each in insertion order.
 * Building a file first builds its imports through resolve, and each entry keeps its built
 * descriptor, so a file shared by several imports is built once. Message types and extensions,
 * nested ones included, are gathered as each file is built, and the registry is frozen into
 * descriptorContext at the end.
 */
package com.app.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The message types of a group of descriptor files. Imports are resolved among the files, then
 * from the well-known types, then (when a fetcher is given) by fetching imports named by an
 * absolute URI; anything else is left unresolved.
 */
public class MessageTypeRegistry {
	/**
	 * Matched against an import by file name, only after the given files have been searched.
	 */
	private static final FileDescriptor[] WELL_KNOWN = {
		AnyProto.getDescriptor(), ApiProto.getDescriptor(), DescriptorProtos.getDescriptor(), DurationProto.getDescriptor(),
		EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(), StructProto.getDescriptor(),
		TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor()
	};

	private final DescriptorFetcher fetcher;
	private final DescriptorFile[] files;
	/**
	 * File name to entry; insertion order is the order files are built and their types listed.
	 */
	private final Map<String, ProtoFileEntry> entries = new LinkedHashMap<String, ProtoFileEntry>();
	private final Map<String, Descriptor> messageTypes = new LinkedHashMap<String, Descriptor>();
	private final ExtensionRegistryWrapper descriptorContext;
	/**
	 * Names of files whose build has begun; resolve uses it to spot an import cycle.
	 */
	private final Set<String> building = new HashSet<String>();

	public MessageTypeRegistry(DescriptorFetcher fetcher, DescriptorFile... files) {
		this.fetcher = fetcher;
		this.files = files.clone();
		for (DescriptorFile file : files) {
			addEntries(file);
		}
		ExtensionRegistryWrapper extensions = new ExtensionRegistryWrapper();
		try {
			// Iterates a copy because resolve may add fetched files to entries during the loop.
			for (ProtoFileEntry entry : new ArrayList<ProtoFileEntry>(entries.values())) {
				FileDescriptor fileDescriptor = build(entry);
				for (Descriptor type : fileDescriptor.getMessageTypes()) {
					addMessageType(type, extensions);
				}
				addExtensions(fileDescriptor.getExtensions(), extensions);
			}
		} catch (DescriptorValidationException e) {
			// A file that protobuf rejects makes the whole registry fail.
			throw new IllegalArgumentException("Invalid descriptor: " + e.getMessage(), e);
		}
		this.descriptorContext = extensions.toImmutable();
	}

	private void addEntries(DescriptorFile file) {
		for (FileDescriptorProto proto : file.descriptorSet.getFileList()) {
			// The first file of a name wins, as sets built with their imports repeat shared files.
			if (!entries.containsKey(proto.getName())) {
				entries.put(proto.getName(), new ProtoFileEntry(file, proto));
			}
		}
	}

	private FileDescriptor build(ProtoFileEntry entry) throws DescriptorValidationException {
		if (entry.fileDescriptor == null) {
			// Marked before its imports are resolved, so an import that leads back here is seen as
			// a cycle.
			building.add(entry.fileProto.getName());
			List<FileDescriptor> dependencies = new ArrayList<FileDescriptor>();
			for (String name : entry.fileProto.getDependencyList()) {
				FileDescriptor dependency = resolve(name);
				// An import that cannot be resolved is left out; the true flag below lets protobuf
				// build the file without it.
				if (dependency != null) {
					dependencies.add(dependency);
				}
			}
			entry.fileDescriptor = FileDescriptor.buildFrom(entry.fileProto, dependencies.toArray(new FileDescriptor[0]), true);
		}
		return entry.fileDescriptor;
	}

	private FileDescriptor resolve(String name) throws DescriptorValidationException {
		ProtoFileEntry entry = entries.get(name);
		if (entry != null) {
			// An import cycle finds the entry still being built; it stays unresolved.
			return entry.fileDescriptor != null || !building.contains(name) ? build(entry) : null;
		}
		for (FileDescriptor wellKnown : WELL_KNOWN) {
			if (wellKnown.getName().equals(name)) {
				return wellKnown;
			}
		}
		if (fetcher != null) {
			try {
				URI uri = new URI(name);
				if (uri.isAbsolute()) {
					// The fetched set's files join the entries; the import is built only if one of
					// them is named exactly like the import string.
					DescriptorFile fetched = new DescriptorFile(fetcher.fetch(uri), uri);
					addEntries(fetched);
					entry = entries.get(name);
					return entry != null ? build(entry) : null;
				}
			} catch (java.net.URISyntaxException e) {
				// not a location
			}
		}
		return null;
	}

	private void addMessageType(Descriptor type, ExtensionRegistryWrapper extensions) {
		// Keyed by full name, so a type defined again under the same full name replaces the
		// earlier one.
		messageTypes.put(type.getFullName(), type);
		addExtensions(type.getExtensions(), extensions);
		for (Descriptor nested : type.getNestedTypes()) {
			addMessageType(nested, extensions);
		}
	}

	private static void addExtensions(List<FieldDescriptor> fields, ExtensionRegistryWrapper extensions) {
		for (FieldDescriptor extension : fields) {
			if (extension.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
				// Message-typed extensions need a default instance to parse into; a DynamicMessage
				// of the extension's type serves.
				extensions.addExtension(extension, DynamicMessage.getDefaultInstance(extension.getMessageType()));
			} else {
				extensions.addExtension(extension);
			}
		}
	}

	public final DescriptorFile[] getFiles() {
		// Copies the array so callers cannot change the registry's files.
		return files.clone();
	}

	/**
	 * Every message type, nested types included, in file order.
	 */
	public final Collection<Descriptor> getDescriptors() {
		return Collections.unmodifiableCollection(messageTypes.values());
	}

	public final ExtensionRegistryWrapper getDescriptorContext() {
		return descriptorContext;
	}

	/**
	 * Finds a type by full name, or by simple name when exactly one type has it.
	 */
	public final Descriptor findDescriptor(String name) throws NoSuchMessageTypeException {
		// A leading dot, as in type references such as ".pkg.Msg", is dropped before the full-name
		// lookup.
		Descriptor descriptor = name == null ? null : messageTypes.get(name.startsWith(".") ? name.substring(1) : name);
		if (descriptor == null && name != null) {
			for (Descriptor candidate : messageTypes.values()) {
				if (candidate.getName().equals(name)) {
					if (descriptor != null) {
						// A second type with the same simple name makes the name ambiguous, so it
						// is reported as not found.
						throw new NoSuchMessageTypeException(name);
					}
					descriptor = candidate;
				}
			}
		}
		if (descriptor == null) {
			throw new NoSuchMessageTypeException(name);
		}
		return descriptor;
	}

	public MessageCodec getMessageType(String messageName) throws NoSuchMessageTypeException {
		// A new codec on each call, sharing the one extension registry.
		return new MessageCodec(findDescriptor(messageName), descriptorContext);
	}
}
