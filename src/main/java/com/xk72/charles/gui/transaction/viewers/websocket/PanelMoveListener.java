/*
 * Remembers the XHTML panel's last position and, when the component moves, passes the distance it
 * moved to the panel's scrollWhileDragging. Only move events are handled; show, resize and hide
 * events are ignored.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class PanelMoveListener implements ComponentListener {
    private int lastX;
    private int lastY;
    private SelectAwareXHTMLPanel panel;

    PanelMoveListener(final SelectAwareXHTMLPanel panel) {
        this.panel = panel;
        this.lastX = this.panel.getX();
        this.lastY = this.panel.getY();
    }

    @Override
    public final void componentShown(final ComponentEvent componentEvent) {
    }

    @Override
    public final void componentResized(final ComponentEvent componentEvent) {
    }

    @Override
    public final void componentMoved(final ComponentEvent componentEvent) {
        final int x = this.panel.getX();
        final int y = this.panel.getY();
        // The delta is old minus new, so a move from y=0 to y=-30 passes dy=30. The stored
        // position changes only on a real move, so repeated events at one spot do nothing.
        if (this.lastX != x || this.lastY != y) {
            this.panel.scrollWhileDragging(this.lastX - x, this.lastY - y);
            this.lastX = x;
            this.lastY = y;
        }
    }

    @Override
    public final void componentHidden(final ComponentEvent componentEvent) {
    }
}
