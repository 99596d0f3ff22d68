/*
 * Stops a view-menu check box from holding a state that differs from the viewer mapping
 * configuration's tool-enabled flag. Each item state change is compared with that flag and
 * reverted when the two disagree.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

final class ToolEnabledItemListener implements ItemListener {
    private JCheckBoxMenuItem menuItem;
    private ViewerContentTypeMappingConfiguration configuration;
    private ViewMenu menu;

    ToolEnabledItemListener(ViewMenu menu, JCheckBoxMenuItem jcheckboxmenuitem, ViewerContentTypeMappingConfiguration viewercontenttypemappingconfiguration) {
        menuItem = jcheckboxmenuitem;
        configuration = viewercontenttypemappingconfiguration;
    }

    public final void itemStateChanged(ItemEvent itemevent) {
        // The check mark always mirrors the configuration, not the click itself
        if (menuItem.isSelected() != configuration.isToolEnabled()) {
            // For example, with the tool disabled, a click that checks the box fires this
            // listener, which unchecks it. That setSelected fires a second event, which now
            // matches and falls through.
            menuItem.setSelected(configuration.isToolEnabled());
            return;
        } else {
            return;
        }
    }
}
