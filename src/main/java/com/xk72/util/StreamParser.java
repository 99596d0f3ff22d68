package com.xk72.util;

import java.io.InputStream;

/**
 * Turns the content of a fetched resource into an object.
 */
public interface StreamParser {
    /**
     * Called once per full fetch. ResourceCache closes the stream afterwards.
     */
    Object parse(InputStream in);
}
