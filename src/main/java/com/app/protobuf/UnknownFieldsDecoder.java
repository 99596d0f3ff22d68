/*
 * Post-processes decoded messages by trying to read each length-delimited unknown field value as a
 * nested message, recursing into the result, and storing what decodes as groups so the inner
 * fields become visible. finish hands the message's unknown fields to decodeUnknownFields. It
 * rebuilds the message only when a different set comes back.
 */
package com.app.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

final class UnknownFieldsDecoder extends MessageCodec {
  UnknownFieldsDecoder(DescriptorFileSet registry, Descriptor javaType, ExtensionRegistryWrapper context) {
    super(javaType, context);
  }

  @Override
  public final boolean isUntyped() {
    return true;
  }

  @Override
  protected final Message finish(Message message) {
    UnknownFieldSet unknownFields = message.getUnknownFields();
    UnknownFieldSet rebuiltUnknownFields = decodeUnknownFields(unknownFields);
    // decodeUnknownFields returns its own argument when no field decoded, so this identity check
    // skips the toBuilder round trip for untouched messages.
    if (rebuiltUnknownFields != unknownFields)
      return message.toBuilder().setUnknownFields(rebuiltUnknownFields).build();
    else
      return message;
  }

  /** Used to decode nested embedded messages. */
  private UnknownFieldSet decodeUnknownFields(UnknownFieldSet unknownFields) {
    try {
      // Created lazily as a copy of the input at the first field that decodes, which lets an
      // unchanged set come back as the same instance.
      UnknownFieldSet.Builder unknownFieldSetBuilder = null;
      Map<Integer, Field> fields = unknownFields.asMap();
      List<UnknownFieldSet> nestedMessages = new ArrayList<>();

      for (Entry<Integer, Field> entry : fields.entrySet()) {
        nestedMessages.clear();

        // InvalidProtocolBufferException is caught per field, so one undecodable value leaves only
        // that field as raw bytes while other fields still decode.
        try {
          // Attempt to decode all the instances of this field as unknown field sets
          // if this fails, we modify nothing
          for (ByteString byteString : entry.getValue().getLengthDelimitedList()) {
            try (InputStream is = byteString.newInput()) {
              nestedMessages.add(parseBinary(is).getUnknownFields());
            }
          }
          // Fields with no length-delimited values, such as plain varints, are left as they are.
          if (nestedMessages.isEmpty())
            continue;

          Field.Builder fieldBuilder = Field.newBuilder();

          for (UnknownFieldSet nestedMessage : nestedMessages)
            fieldBuilder.addGroup(decodeUnknownFields(nestedMessage));

          if (unknownFieldSetBuilder == null)
            unknownFieldSetBuilder = UnknownFieldSet.newBuilder(unknownFields);

          unknownFieldSetBuilder.addField(entry.getKey(), fieldBuilder.build());
        }
        catch (InvalidProtocolBufferException e) {
          // this wasn't a nested message
        }

      }

      return unknownFieldSetBuilder == null ? unknownFields : unknownFieldSetBuilder.build();
    }
    catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the checked exception is thrown unchanged; the RuntimeException
    // return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }

  private DescriptorFileSet registry;
}
