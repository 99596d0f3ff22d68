/*
 * Opens a context menu with "Export Chart..." and "Copy Chart" actions on the chart table when the
 * platform's popup trigger fires. Both press and release are checked because platforms differ on
 * which of the two reports isPopupTrigger. The event is consumed once the menu is shown.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

final class ChartPopupListener extends MouseAdapter
{
    final ChartJTable table;

    ChartPopupListener(final ChartJTable jtable)
    {
        table = jtable;
    }

    @Override
    public final void mousePressed(final MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
            e.consume();
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
            e.consume();
        }
    }

    private void showPopup(final MouseEvent e)
    {
        // A new menu is built on each trigger, and each action is given this listener, which gives
        // it access to the table.
        final JPopupMenu menu = new JPopupMenu();
        menu.add(new ExportChartAction(this, "Export Chart..."));           // i18n
        menu.add(new CopyChartImageAction(this, "Copy Chart"));               // i18n
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
