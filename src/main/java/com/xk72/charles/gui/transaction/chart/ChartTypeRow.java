/*
 * Accumulates the transaction count and total byte size for one MIME type in the type chart.
 */
package com.xk72.charles.gui.transaction.chart;

final class ChartTypeRow {
    public int count;
    public long size;
    public String mimeType;
    private ChartTypeTableModel owner;

    public ChartTypeRow(ChartTypeTableModel owner, String mimeType) {
        this.mimeType = mimeType;
    }

}
