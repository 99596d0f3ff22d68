/*
 * Answers every external entity lookup, such as a DTD reference, with empty input instead of
 * reading the given ids.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class EmptyEntityResolver implements EntityResolver {
  public final InputSource resolveEntity(String s1, String s2) {
    return new InputSource(new StringReader(""));
  }
}
