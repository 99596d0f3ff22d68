/*
 * Builds the tooltip for one item of a TimePeriodValuesCollection chart: the series key, the
 * period start and end, the period length, the bytes implied by the item's rate over that period,
 * and the rate itself. The dataset must be a TimePeriodValuesCollection or the cast fails. A
 * single StringBuilder is reused and cleared at the start of each call.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.SessionFlags;

import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.XYDataset;

final class TimelineTooltipGenerator implements XYToolTipGenerator {
    private StringBuilder builder;
    private SessionFlags formatter;
    private NumberFormat valueFormat;

    TimelineTooltipGenerator(SessionFlags fmt, NumberFormat valueFormat) {
        this.formatter = fmt;
        this.valueFormat = valueFormat;
        this.builder = new StringBuilder();
    }

    public final String generateToolTip(XYDataset xyDataset, int seriesIndex, int itemIndex) {
        builder.setLength(0);
        final TimePeriodValues series = ((TimePeriodValuesCollection) xyDataset).getSeries(seriesIndex);

        builder.append((Object) series.getKey());
        builder.append(':');
        builder.append(' ');

        final TimePeriod period = series.getTimePeriod(itemIndex);
        final long pstart = period.getStart().getTime();
        final long pend = period.getEnd().getTime();

        double value = series.getValue(itemIndex).doubleValue();
        // bytes transferred over the period at the given rate
        final long newSize = (long) (((pend + 1 - pstart) * value) / 1000);

        formatter.appendTime(builder, pstart);
        builder.append(" - ");
        // The end is shown with the same plus-one adjustment, so the end time and length agree
        // with the byte figure above.
        formatter.appendTime(builder, pend + 1);
        builder.append(" (");
        formatter.appendTime(builder, pend + 1 - pstart);
        builder.append(") ");
        builder.append(formatter.formatSize(newSize));
        builder.append(" ");
        builder.append("(");
        // The raw rate is formatted with valueFormat, separate from the session size formatting
        // used for newSize.
        builder.append(valueFormat.format(value));
        builder.append(")");

        return builder.toString();
    }
}
