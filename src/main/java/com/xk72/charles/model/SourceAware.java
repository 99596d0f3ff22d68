/*
 * Lets an object report the transaction it came from.
 */
package com.xk72.charles.model;

public interface SourceAware {
    public Transaction getSource();
}
