/*
 * Supplies JFreeChart axis tick units whose sizes are powers of two, each formatted with the given
 * NumberFormat.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;

final class DoublingTickUnitSource implements TickUnitSource {
    private NumberFormat formatter;

    DoublingTickUnitSource(final NumberFormat pformatter) {
        formatter = pformatter;
    }

    /**
     * Doubles the given size, so the result is a power of two only if the input was one.
     */
    public final TickUnit getLargerTickUnit(final TickUnit tickunit) {
        return new NumberTickUnit(tickunit.getSize() * 2.0, formatter);
    }

    public final TickUnit getCeilingTickUnit(final TickUnit tickunit) {
        return getCeilingTickUnit(tickunit.getSize());
    }

    /**
     * Returns the smallest power of two at or above value, counting up from 1. For 300 the loop
     * runs 1, 2, 4 … 256, 512 and returns 512, and any value up to 1 gives 1.
     */
    public final TickUnit getCeilingTickUnit(final double value) {
        double v = 1.0;
        while (v < value)
            v *= 2.0;
        return new NumberTickUnit(v, formatter);
    }
}
