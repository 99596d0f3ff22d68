/*
 * Parses a stream as a serialized protobuf FileDescriptorSet and returns that message; a read
 * failure leaves parse as the IOException itself, undeclared.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.xk72.util.StreamParser;

import java.io.IOException;
import java.io.InputStream;

final class DescriptorSetParser implements StreamParser {

  DescriptorSetParser(FileSetResolver source) {
  }

  private static DescriptorProtos.FileDescriptorSet parseDescriptorSet(InputStream is) throws IOException {
    return DescriptorProtos.FileDescriptorSet.parseFrom(is);
  }

  @Override
  public final Object parse(InputStream is) {
    try {
      return DescriptorProtos.FileDescriptorSet.parseFrom(is);
    }
    catch (IOException e) {
      // sneakyThrow lets the checked IOException pass through the StreamParser signature
      // unchanged.
      throw sneakyThrow(e);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private FileSetResolver source;
}
