/*
 * Package-private iterable over strings that adds no members.
 */
package com.renleto.util;

interface StringIterable extends Iterable<String> {
}
