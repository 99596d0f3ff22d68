/*
 * Single-method contract whose accept takes a force flag and returns a boolean answer.
 */
package com.xk72.charles;

public interface Confirmable {

    boolean accept(boolean force);
}
