package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * An implementation of the Swing class that positions the tabs and their contents. The tabs are laid out in a single row
 * across the tab area; the width of the container is divided by the number of tabs, and the last tab takes the remaining
 * width.
 *
 * @see javax.swing.plaf.basic.BasicTabbedPaneUI.TabbedPaneLayout
 */
public final class FramesTabbedPaneLayout extends BasicTabbedPaneUI.TabbedPaneLayout
{
    /**
     * The user-interface delegate instance.
     */
    private FramesTabbedPaneUI ui;

    /**
     * Create a typical Swing layout that works with Frames-style tabbed panes.
     *
     * @param ui the user interface delegate
     */
    public FramesTabbedPaneLayout(final FramesTabbedPaneUI ui)
    {
        // TabbedPaneLayout is an inner class of BasicTabbedPaneUI and needs an enclosing UI
        // instance; the same ui is kept for field access.
        ui.super();
        this.ui = ui;
    }

    /**
     * Lays out the tabs.
     *
     * @param tabPlacement the tab placement (TOP or BOTTOM)
     * @param tabCount the number of tabs to place
     */
    @Override
    protected final void calculateTabRects(int tabPlacement,
        int tabCount)
    {
        Dimension size = ui.tabPane.getSize();
        Insets insets = ui.tabPane.getInsets();
        Insets areaInsets = ui.getTabAreaInsets(tabPlacement);

        // Only TOP and BOTTOM are laid out; LEFT and RIGHT throw. tabCount must be at least 1,
        // since the width is divided by it.
        if ((tabPlacement != SwingConstants.TOP) && (tabPlacement != SwingConstants.BOTTOM))
        {
            throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);
        }

        // each tab gets an equal share of the container width
        int colWidth = size.width / tabCount;

        ui.maxTabHeight = ui.calculateMaxTabHeight(tabPlacement);

        int colX = insets.left + areaInsets.left;
        int rowY = insets.top + areaInsets.top;

        for (int i = 0; i < tabCount; i++)
        {
            Rectangle r = ui.rects[i];

            r.x = colX;
            r.y = rowY;
            // The last tab takes whatever is left, so the division remainder is kept. For example,
            // width 302 with no insets and 3 tabs gives 100, 100 and 102.
            r.width = (i < tabCount - 1) ? colWidth : (size.width - colX);
            r.height = ui.maxTabHeight;
            colX += colWidth;
        }

        ui.padSelectedTab(1);
        ui.layoutLabel(0);
    }
}
