/*
 * Links two scroll panes by registering one shared ScrollBarSyncListener on both vertical and both
 * horizontal scroll bars, so adjustments on either pane reach the same listener.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JScrollPane;

public final class ScrollPaneSynchronizer
{
    public static void syncScrolling(JScrollPane component1, JScrollPane component2)
    {
        ScrollBarSyncListener sbsl = new ScrollBarSyncListener(component1, component2);
        component1.getVerticalScrollBar().addAdjustmentListener(sbsl);
        component2.getVerticalScrollBar().addAdjustmentListener(sbsl);
        component1.getHorizontalScrollBar().addAdjustmentListener(sbsl);
        component2.getHorizontalScrollBar().addAdjustmentListener(sbsl);
    }

}
