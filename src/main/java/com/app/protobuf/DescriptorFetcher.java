/*
 * Interface for fetching a protobuf descriptor set from a URI.
 */
package com.app.protobuf;

import com.google.protobuf.DescriptorProtos;

import java.net.URI;

public interface DescriptorFetcher {
  DescriptorProtos.FileDescriptorSet fetch(URI uri);
}
