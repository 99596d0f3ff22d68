/*
 * Exposes one piece of content both as text and as raw bytes.
 */
package com.xk72.charles.lib;

public interface ContentSource {
    String getText();

    byte[] getBytes();
}
