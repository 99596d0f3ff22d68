package com.xk72.proxy.io;

import java.io.InputStream;

/**
 * A stream that wraps another, so code can look through a chain of wrappers.
 */
public interface Wrapper {
    /**
     * The returned stream may itself be a Wrapper, so walk the chain until it is not.
     */
    InputStream getWrappedStream();
}
