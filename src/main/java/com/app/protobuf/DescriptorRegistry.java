package com.app.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptor files added by the user. Their file set always includes a built-in file with
 * the empty message "Unknown", used to decode messages of unknown type.
 */
public class DescriptorRegistry {
	/**
	 * Its file is named "unknown.proto", and the first file of a name wins, so an added file of
	 * that name is ignored.
	 */
	private static final DescriptorFile UNKNOWN = new DescriptorFile(FileDescriptorSet.newBuilder()
			.addFile(FileDescriptorProto.newBuilder().setName("unknown.proto").addMessageType(DescriptorProto.newBuilder().setName("Unknown")))
			.build(), "Unknown");

	private final List<DescriptorFile> descriptorFiles = new ArrayList<DescriptorFile>();
	private DescriptorFileSet fileSet;

	public DescriptorRegistry() {
	}

	/**
	 * Reads a serialized FileDescriptorSet; one that cannot be read or built is not added.
	 */
	public synchronized DescriptorFile addDescriptorFile(String name, InputStream inputStream) {
		try {
			DescriptorFile descriptorFile = new DescriptorFile(FileDescriptorSet.parseFrom(inputStream), name);
			List<DescriptorFile> files = new ArrayList<DescriptorFile>(descriptorFiles);
			files.add(descriptorFile);
			// Built before the list changes, so a file whose descriptors fail to build leaves the
			// list and the cached set as they were.
			DescriptorFileSet newSet = build(files);
			descriptorFiles.add(descriptorFile);
			fileSet = newSet;
			return descriptorFile;
		} catch (IOException e) {
			// The IOException passes through unchanged without being declared.
			throw sneakyThrow(e);
		}
	}

	public synchronized void removeDescriptorFile(DescriptorFile descriptorFile) {
		if (descriptorFiles.remove(descriptorFile)) {
			// The set is rebuilt lazily by the next getFileSet; removing a file not in the list
			// changes nothing.
			fileSet = null;
		}
	}

	public synchronized void clearDescriptors() {
		descriptorFiles.clear();
		fileSet = null;
	}

	/**
	 * The files added so far, without the built-in one.
	 */
	public synchronized DescriptorFile[] getDescriptorFiles() {
		return descriptorFiles.toArray(new DescriptorFile[0]);
	}

	public synchronized DescriptorFileSet getFileSet() {
		if (fileSet == null) {
			// Also runs on first use and after a clear; then the set holds only the built-in file.
			fileSet = build(descriptorFiles);
		}
		return fileSet;
	}

	private static DescriptorFileSet build(List<DescriptorFile> files) {
		List<DescriptorFile> all = new ArrayList<DescriptorFile>(files);
		// Placed first so its entry is taken before any added file.
		all.add(0, UNKNOWN);
		return new DescriptorFileSet(all.toArray(new DescriptorFile[0]));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
