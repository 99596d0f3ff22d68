/*
 * Exports the chart: running the action calls export on the table held by the popup listener.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExportChartAction extends AbstractAction {
    final ChartPopupListener listener;

    ExportChartAction(ChartPopupListener listener, String s) {
        super(s);
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.table.export();
    }
}
