/*
 * Handles mouse input on a protobuf tree table. A popup trigger on either press or release shows
 * the popup menu, since AWT platforms differ in which event reports the trigger. A double click
 * shows the clicked row's node text in a value popup. popupVisible suppresses double clicks and is
 * never written in this class; the PopupVisibilityListener registered in the constructor is given
 * this listener instead.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class ProtobufTreeMouseListener extends MouseAdapter {

    private final AbstractModelNodePopupMenu popupMenu;

    /**
     * The field is volatile so that the listener's writes are seen when mouseClicked reads it.
     */
    volatile boolean popupVisible = false;

    public ProtobufTreeMouseListener(AbstractModelNodePopupMenu popupMenu) {
        this.popupMenu = popupMenu;
        this.popupMenu.addPopupMenuListener(new PopupVisibilityListener(this));
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            popupMenu.show(mouseEvent);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            popupMenu.show(mouseEvent);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {
        JTreeTable table = (JTreeTable)mouseEvent.getSource();

        // Double clicks are ignored while the popup menu is marked visible, so a click that
        // dismisses the menu does not also open the value popup.
        if (!popupVisible && (mouseEvent.getClickCount() == 2)) {
            // double click on a table row - show the node's text in a popup
            Point clickPoint = mouseEvent.getPoint();
            int rowIndex = table.rowAtPoint(clickPoint);
            Object rowObj = table.getValueAt(rowIndex, 0);
            // The instanceof test already rejects null, and rows that hold other objects are
            // ignored.
            if (rowObj != null && (rowObj instanceof ProtobufNode)) {
                String text = ((ProtobufNode)rowObj).getText();
                // A node with null text shows an empty string.
                TableClickListener.showValue((text == null) ? "" : text, clickPoint, table);
            }
        }
    }

}
