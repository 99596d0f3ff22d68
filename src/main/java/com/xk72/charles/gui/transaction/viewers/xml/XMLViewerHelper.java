/*
 * Declares a package-private final class with no members.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

final class XMLViewerHelper {
}
