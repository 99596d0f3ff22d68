package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * The view settings name no message type.
 */
public final class MessageTypeMissingException extends Exception {
    public MessageTypeMissingException() {
        // Fixed message, with no cause or detail attached.
        super("No message type specified");
    }
}
