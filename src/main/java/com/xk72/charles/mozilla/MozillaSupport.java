/*
 * Declares an empty package-private class with no members.
 */
package com.xk72.charles.mozilla;

final class MozillaSupport {
}
