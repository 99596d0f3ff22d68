/*
 * Turns one ChartFlowEvent into a timeline row. updateFromEvent copies the model's chart start and
 * end and the event's times and size into the inherited row fields, and the label methods format
 * them with the model's formatter. Rows get their data only from updateFromEvent, because
 * loadTransaction does nothing.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class ChartFlowItem extends TimelineRowBase {
    private long totalSize;
    private ChartFlowTableModel model;

    public ChartFlowItem(final ChartFlowTableModel model) {
        this.model = model;
    }

    // flow items are filled by updateFromEvent
    @Override
    public final void loadTransaction(Transaction _transaction) {
    }

    /**
     * A REQUEST event puts both milestones at its end and any other type puts them at its start;
     * the label logic below reads these to tell which phase the row covers. The row is never
     * marked ongoing, so the label always shows an end time.
     */
    public final void updateFromEvent(ChartFlowEvent evt) {
        minStart = model.start;
        maxEnd = model.end;
        startTime = evt.startTime;

        // we have to set milestones in order to define flows
        if (evt.type == ChartFlowTableModel.FlowType.REQUEST)
            milestones = new long[]{evt.endTime, evt.endTime};
        else
            milestones = new long[]{evt.startTime, evt.startTime};
        endTime = evt.endTime;
        ongoing = false;
        totalSize = evt.size;
    }

    @Override
    public final String getTimelineLabel() {
        final StringBuilder stringBuffer = new StringBuilder();
        // Start and end are shown relative to minStart, the model's chart start, not as absolute
        // clock times.
        model.formatter.appendTime(stringBuffer, startTime - minStart);
        if (!ongoing) {
            stringBuffer.append(" - ");
            model.formatter.appendTime(stringBuffer, endTime - minStart);
        } else {
            stringBuffer.append(" - \u2026");      // ellipsis
        }
        stringBuffer.append("   ");
        // Trace: a REQUEST from 100 to 300 has milestones {300,300}, so " Request: 200" is
        // printed, no Latency because 300 is not above 300, and no Response because 300 is not
        // below 300. A response event from 300 to 500 has milestones {300,300}, so only "
        // Response: 200" is printed.
        if (milestones[0] != -1 && milestones[0] > startTime) {
            stringBuffer.append(" Request: ");      // i18n?
            model.formatter.appendTime(stringBuffer, milestones[0] - startTime);

            if (milestones[1] != -1 && milestones[1] > milestones[0]) {
                stringBuffer.append(" Latency: ");    // i18n?
                model.formatter.appendTime(stringBuffer, milestones[1] - milestones[0]);
            }
        }
        if (milestones[1] != -1 && milestones[1] < endTime) {
            // we have a response time
            stringBuffer.append(" Response: "); // i18n?
            model.formatter.appendTime(stringBuffer, endTime - milestones[1]);
        }

        // total size
        stringBuffer.append(" / ");
        stringBuffer.append(model.formatter.formatSizeShort(totalSize));
        return stringBuffer.toString();
    }

    @Override
    public final String getDurationLabel() {
        return model.formatter.formatDuration(endTime - startTime);
    }

}
