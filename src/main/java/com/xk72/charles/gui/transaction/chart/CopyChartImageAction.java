/*
 * Copies the chart to the clipboard. When the action runs, the popup listener's table renders an
 * image, which is wrapped in an ImageTransferable as the clipboard body.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;

import java.awt.datatransfer.Transferable;

class CopyChartImageAction extends CopyToClipboardAction {
    final ChartPopupListener listener;

    CopyChartImageAction(ChartPopupListener listener, String s) {
        super(s);
        this.listener = listener;
    }

    @Override
    protected Transferable getBody() {
        return new ImageTransferable(listener.table.renderImage());
    }
}
