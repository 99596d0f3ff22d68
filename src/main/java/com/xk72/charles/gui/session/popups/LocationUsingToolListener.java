/*
 * Hands the popup's location to a location-using tool whenever its menu item changes state.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationUsingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class LocationUsingToolListener implements ItemListener {

    private LocationUsingTool tool;
    private AbstractModelNodePopupMenu parentPopupMenu;

    LocationUsingToolListener(AbstractModelNodePopupMenu parentPopupMenu, LocationUsingTool tool) {
        this.parentPopupMenu = parentPopupMenu;
        this.tool = tool;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        // The state change is never read, so selected and deselected events both lead to the same
        // useLocation call.
        parentPopupMenu.useLocation(tool);
    }
}
