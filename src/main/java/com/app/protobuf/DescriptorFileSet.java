/*
 * Answers a null message name with a decoder for the message type named Unknown, and every other
 * name with the inherited lookup.
 */
package com.app.protobuf;

import com.google.protobuf.Descriptors.Descriptor;

/**
 * Message type registry that returns an {@link UnknownFieldsDecoder} when no message name is given.
 */
public final class DescriptorFileSet extends MessageTypeRegistry {
  public DescriptorFileSet(DescriptorFile... descriptorFiles) {
    super(null, descriptorFiles);
  }

  public DescriptorFileSet(DescriptorFetcher fetcher, DescriptorFile... descriptorFiles) {
    super(fetcher, descriptorFiles);
  }

  @Override
  public final MessageCodec getMessageType(String messageName) throws NoSuchMessageTypeException {
    if (messageName == null)
      return newUnknownMessageType();

    return super.getMessageType(messageName);
  }

  private MessageCodec newUnknownMessageType() {
    try {
      // Found by full name, or by simple name when exactly one type is called Unknown; a set
      // without such a type fails here unchecked.
      Descriptor descriptor = findDescriptor("Unknown");
      return new UnknownFieldsDecoder(this, descriptor, getDescriptorContext());
    }
    catch (NoSuchMessageTypeException e) {
      throw new RuntimeException(e);
    }
  }
}
