/*
 * Forwards only mouse clicks to the held margin's mouseClicked; presses, releases and motion fall
 * through to MouseAdapter's empty defaults.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MarginClickAdapter extends MouseAdapter
{
    private LineNumberMargin margin;

    MarginClickAdapter(final LineNumberMargin margin)
    {
        this.margin = margin;
    }

    @Override
    public final void mouseClicked(MouseEvent e)
    {
        this.margin.mouseClicked(e);
    }
}
