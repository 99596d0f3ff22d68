/*
 * Starts editing a table row when it is double-clicked, passing the row index and the owner's
 * model to the owner's row handler.
 */
package com.xk72.charles.gui.lib;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DoubleClickEditListener extends MouseAdapter {
    private DialogPlacement owner;

    DoubleClickEditListener(DialogPlacement owner) {
        this.owner = owner;
    }

    public final void mouseClicked(MouseEvent event) {
        if (event.getClickCount() > 1) {
            final Point point = event.getPoint();
            final int rowAtPoint = owner.table.rowAtPoint(point);
            // A value of -1 means the click hit no row, such as empty space below the last one.
            if (rowAtPoint != -1) {
                owner.rowHandler.editRow(rowAtPoint, owner.model);
            }
        }
    }
}
