/*
 * Declares a final, package-private class that has no declared members.
 */
package com.xk72.charles.gui.transaction.chart;

final class ChartUtil {
}
