/*
 * Wraps a protobuf extension registry that works in two modes. A mutable wrapper records, for each
 * extended message type, the field numbers of the extensions added to it. toImmutable turns that
 * record into a snapshot holding an unmodifiable registry and, for each type, a fixed list of
 * extension info. Adding works only on a mutable wrapper and listing only on an immutable one;
 * each throws IllegalStateException on the wrong mode.
 */
package com.app.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistry.ExtensionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

public final class ExtensionRegistryWrapper {
	private final ExtensionRegistry registry;
	
	//Keep track of pending numbers added to mutable registries
	private final Map<Descriptor, SortedSet<Integer>> pendingNumbers;
	
	/**
	 * Null in mutable wrappers; in immutable ones, an unmodifiable map from each extended type to
	 * its extensions in ascending field-number order.
	 */
	private final Map<Descriptor, List<ExtensionInfo>> immutableExtensions;
	
	public ExtensionRegistryWrapper() {
		this.registry = ExtensionRegistry.newInstance();
		this.pendingNumbers = new HashMap<Descriptor, SortedSet<Integer>>();
		this.immutableExtensions = null;
	}
	
	private ExtensionRegistryWrapper(ExtensionRegistry registry, Map<Descriptor, List<ExtensionInfo>> immutableMap) {
		this.registry = registry;
		this.pendingNumbers = null;
		this.immutableExtensions = immutableMap;
	}
	
	/**
	 * On a mutable wrapper this builds a new immutable one, leaving the mutable wrapper usable;
	 * the per-type lists are fixed at this point. On an immutable wrapper it returns a new wrapper
	 * sharing the same registry and map.
	 */
	public final ExtensionRegistryWrapper toImmutable() {
		if (immutableExtensions == null) {
			ExtensionRegistry immutableRegistry = registry.getUnmodifiable();
			
			Map<Descriptor, List<ExtensionInfo>> immutableMap = new HashMap<Descriptors.Descriptor, List<ExtensionInfo>>();
			for (final Entry<Descriptor, SortedSet<Integer>> mutableEntry : pendingNumbers.entrySet()) {
				//Put it into an unmodifiable list
				final List<ExtensionInfo> finalList = new ArrayList<ExtensionInfo>(mutableEntry.getValue().size());
				// The numbers come from a TreeSet, so each list is in ascending order: recorded
				// numbers 105 and 100 give the extension for 100, then the one for 105.
				for (final Integer fieldNumber : mutableEntry.getValue()) {
					finalList.add(immutableRegistry.findExtensionByNumber(mutableEntry.getKey(), fieldNumber));
				}
				
				immutableMap.put(mutableEntry.getKey(), Collections.unmodifiableList(finalList));
			}
			return new ExtensionRegistryWrapper(immutableRegistry, Collections.unmodifiableMap(immutableMap));
		}
		return new ExtensionRegistryWrapper(registry, immutableExtensions);
	}
	
	public final ExtensionRegistry getRegistry() {
		return registry;
	}
	
	public final void addExtension(FieldDescriptor extension) {
		recordNumber(extension);
		registry.add(extension);
	}
	
	public final void addExtension(FieldDescriptor extension, DynamicMessage dataPrototype) {
		recordNumber(extension);
		registry.add(extension, dataPrototype);
	}
	
	/**
	 * Runs before registry.add in both addExtension methods, so adding to an immutable wrapper
	 * fails here with IllegalStateException before the registry is touched. A number added twice
	 * for the same type is kept once.
	 */
	private void recordNumber(FieldDescriptor extension) {
		if (pendingNumbers == null) {
			throw new IllegalStateException("Cannot add field to immutable registry");
		}
		
		SortedSet<Integer> numberSet = pendingNumbers.get(extension.getContainingType());
		if (numberSet == null) {
			numberSet = new TreeSet<Integer>();
			pendingNumbers.put(extension.getContainingType(), numberSet);
		}
		numberSet.add(extension.getNumber());
	}
	
	public final List<ExtensionInfo> getExtensions(Descriptor type) {
		if (immutableExtensions == null) {
			throw new IllegalStateException("Cannot retrieve extensions from non-immutable registry");
		}
		
		final List<ExtensionInfo> list = immutableExtensions.get(type);
		// A type with no recorded extensions gets an empty list, never null.
		if (list == null) return Collections.emptyList();
		return list;
	}
}
