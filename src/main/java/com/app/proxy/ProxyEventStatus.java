/*
 * Lists transaction phases in declared order, each with a fixed raw number. fromRawValue maps a
 * number back to its phase.
 */
package com.app.proxy;

public enum ProxyEventStatus {

    BEFORE(0),
    RECEIVED_REQUEST_FIRST_LINE(5),
    RECEIVED_REQUEST_URL(10),
    RECEIVED_REQUEST_HEADER(20),
    RESOLVING(23),
    CONNECTING(24),
    CONNECTED(25),
    RECEIVING_REQUEST_BODY(30),
    RECEIVED_REQUEST_BODY(40),
    RECEIVED_RESPONSE_HEADER(50),
    RECEIVING_RESPONSE_BODY(60),
    RECEIVED_RESPONSE_BODY(70),
    COMPLETE(80),
    EXCEPTION(90),
    BLOCKED(100);

    /**
     * Raw values rise with declaration order but have gaps, so they differ from ordinals.
     */
    private int rawValue;

    private ProxyEventStatus(int rawValue) {
        this.rawValue = rawValue;
    }

    public final int getRawValue() {
        return rawValue;
    }

    /**
     * Searches linearly: 25 gives CONNECTED, while a number with no phase, such as 15, throws
     * IllegalArgumentException.
     */
    public static ProxyEventStatus fromRawValue(int rawValue) {
        ProxyEventStatus[] values = ProxyEventStatus.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].rawValue == rawValue) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("Invalid ProxyEventStatus rawValue: " + rawValue);
    }
}
