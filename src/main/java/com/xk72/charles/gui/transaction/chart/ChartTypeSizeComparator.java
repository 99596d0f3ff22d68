/*
 * Orders type rows by ascending total size, and equal sizes compare as 0. Both arguments must be
 * ChartTypeRow instances, or the cast throws a ClassCastException.
 */
package com.xk72.charles.gui.transaction.chart;

import java.util.Comparator;

final class ChartTypeSizeComparator implements Comparator
{

    @Override
    public final int compare(Object o1, Object o2)
    {
        return compareSizes((ChartTypeRow) o1, (ChartTypeRow) o2);
    }

    private static int compareSizes(ChartTypeRow row1, ChartTypeRow row2)
    {
        long bytes1 = row1.size;
        long bytes2 = row2.size;
        if (bytes1 < bytes2)
            return -1;
        if (bytes1 > bytes2)
            return 1;
        else
            return 0;
    }
}
