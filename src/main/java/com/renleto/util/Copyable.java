/*
 * Cloneable type whose public clone declares no checked exception.
 */
package com.renleto.util;

public interface Copyable extends Cloneable {
  Object clone();
}
