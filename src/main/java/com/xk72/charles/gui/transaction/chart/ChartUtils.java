/*
 * Declares an empty, package-private final class with no members.
 */
package com.xk72.charles.gui.transaction.chart;

final class ChartUtils {
}
