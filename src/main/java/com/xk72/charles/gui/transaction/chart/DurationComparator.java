/*
 * Orders transactions by ascending duration, using ChartDurationTableModel.getDuration for both
 * sides so that sorting matches the durations that model computes.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

final class DurationComparator implements Comparator
{

    @Override
    public final int compare(final Object o1, final Object o2)
    {
        return compareDurations((Transaction) o1, (Transaction) o2);
    }

    private static int compareDurations(final Transaction trans1, final Transaction trans2)
    {
        final long duration1 = ChartDurationTableModel.getDuration(trans1);
        final long duration2 = ChartDurationTableModel.getDuration(trans2);
        // Comparing the two values, instead of subtracting them, keeps a large long difference
        // from being cut down to a wrong int sign.
        if (duration1 < duration2)
            return -1;
        if (duration1 > duration2)
            return 1;
        else
            return 0;
    }
}
