/*
 * Turns a location-selecting tool on or off for the popup's location as its menu item is checked
 * or unchecked.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationSelectingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class LocationSelectingToolListener implements ItemListener {

    private LocationSelectingTool tool;
    private AbstractModelNodePopupMenu parentPopupMenu;

    LocationSelectingToolListener(AbstractModelNodePopupMenu parentPopupMenu, LocationSelectingTool tool) {
        this.parentPopupMenu = parentPopupMenu;
        this.tool = tool;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            // The location is selected on the tool before activatePreferSelectedHosts is called;
            // the deselect branch makes no matching call.
            parentPopupMenu.selectLocation(tool);
            tool.activatePreferSelectedHosts();
        } else {
            parentPopupMenu.deselectLocation(tool);
        }
    }
}
