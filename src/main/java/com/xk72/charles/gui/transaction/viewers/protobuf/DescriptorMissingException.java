package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * The view settings name no descriptor file to load.
 */
public final class DescriptorMissingException extends Exception {
    public DescriptorMissingException() {
        // Fixed message, with no cause or detail attached.
        super("No descriptor specified");
    }
}
