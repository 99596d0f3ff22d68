package com.app.protobuf;

/**
 * No loaded descriptor defines the requested message type.
 */
public final class NoSuchMessageTypeException extends Exception {
	private final String messageType;

	/**
	 * messageType may be null; the message then reads "No such message type: null".
	 */
	public NoSuchMessageTypeException(String messageType) {
		super("No such message type: " + messageType);
		this.messageType = messageType;
	}

	public final String getMessageType() {
		return messageType;
	}
}
