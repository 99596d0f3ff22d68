/*
 * Map converter for tool configuration entries that drops an entry whose value class cannot be
 * resolved, logging a warning, instead of failing the whole read.
 */
package com.renleto.util;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

final class ToolConfigurationMapConverter extends MapConverter {
  ToolConfigurationMapConverter(Mapper mapper) {
    super(mapper);
  }

  /**
   * The key is read outside the try, so an unresolvable key still fails the read. moveUp runs in
   * finally so the reader is back at entry level for the next entry even when a value is skipped.
   */
  protected final void putCurrentEntryIntoMap(HierarchicalStreamReader reader, UnmarshallingContext context, Map root, Map map) {
    reader.moveDown();
    Object key = readItem(reader, context, root);
    reader.moveUp();

    reader.moveDown();
    try {
      Object value = readItem(reader, context, root);
      map.put(key, value);
    }
    catch (CannotResolveClassException crcE) {
      ConfigurationFiles.logger.warning("Unrecognised tool configuration for " + key + ", this configuration will be ignored.");
    }
    finally {
      reader.moveUp();
    }
  }
}
