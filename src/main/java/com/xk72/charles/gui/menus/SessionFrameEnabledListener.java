/*
 * Enables or disables a menu item as the frame's selection changes, enabling it only when the
 * newly selected component is a SessionFrame. Events for other properties are ignored, and while a
 * recording session exists the item keeps whatever state it had.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

final class SessionFrameEnabledListener implements PropertyChangeListener {
    private JMenuItem menuItem;
    private ProxyMenu menu;

    SessionFrameEnabledListener(ProxyMenu menu, JMenuItem jmenuitem) {
        menuItem = jmenuitem;
    }

    public final void propertyChange(PropertyChangeEvent propertychangeevent) {
        if (!propertychangeevent.getPropertyName().equals("selectedFrame") || CharlesContext.getInstance().getProxyManager().getRecordingSession() != null) {
            return;
        }
        JComponent newValue;
        // For example, switching from a session frame to any other component disables the item,
        // and a null selection disables it too.
        if ((newValue = (JComponent) propertychangeevent.getNewValue()) != null && newValue instanceof SessionFrame) {
            menuItem.setEnabled(true);
            return;
        } else {
            menuItem.setEnabled(false);
            return;
        }
    }


}
