package com.renleto.util;

/**
 * Text that cannot be converted to the requested type; the cause says why.
 */
public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }

    /**
     * TextConverter passes here the failure thrown by valueOf or the constructor.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
