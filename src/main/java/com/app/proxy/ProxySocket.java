package com.app.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * A client socket that can be made fresh again after a failed connect, so the same object can
 * bind another local address and retry.
 */
public class ProxySocket extends Socket {
    private static final Method SET_IMPL;
    private static final Field[] STATE_FLAGS;

    static {
        Method setImpl = null;
        Field[] flags = null;
        try {
            // A private member of Socket; if it or any flag field below is missing or closed to
            // reflection, rebinding is turned off.
            setImpl = Socket.class.getDeclaredMethod("setImpl");
            setImpl.setAccessible(true);
            // Each of these private fields must exist in Socket; all of them are cleared together
            // on reset.
            String[] names = { "created", "bound", "connected", "closed", "shutIn", "shutOut" };
            flags = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                flags[i] = Socket.class.getDeclaredField(names[i]);
                flags[i].setAccessible(true);
            }
        } catch (Exception | LinkageError e) {
            // not open to reflection on this runtime: rebinding is not supported
            setImpl = null;
            flags = null;
        }
        SET_IMPL = setImpl;
        STATE_FLAGS = flags;
    }

    public ProxySocket() {
    }

    /**
     * Whether resetSocket works on this runtime.
     */
    protected static boolean isRebindSupported() {
        return SET_IMPL != null;
    }

    /**
     * Replaces the socket's implementation with a new one and clears its state, so it can be bound
     * and connected again.
     */
    protected void resetSocket() {
        try {
            // A new implementation comes first, then the state flags are cleared, so bind and
            // connect do not refuse the object as already used.
            SET_IMPL.invoke(this);
            for (Field f : STATE_FLAGS) {
                f.setBoolean(this, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reset socket", e);
        }
    }
}
