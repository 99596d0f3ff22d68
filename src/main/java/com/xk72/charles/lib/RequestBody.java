package com.xk72.charles.lib;

import java.io.IOException;

/**
 * A request body with the Content-Type that describes it.
 */
public interface RequestBody {
    String getContentType();

    /**
     * The bytes must be encoded as getContentType describes them.
     */
    byte[] getBytes() throws IOException;
}
