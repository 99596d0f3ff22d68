/*
 * Passes a ClosableComponent's "title" property changes to the TabTitleSync, which updates the
 * matching tab title.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TitleChangeListener implements PropertyChangeListener {
    private TabTitleSync handler;
    
    TitleChangeListener(TabTitleSync handler) {
        this.handler = handler;
    }
    
    public final void propertyChange(PropertyChangeEvent evt) {
        // Other property names are ignored; the source is cast, so it must be a ClosableComponent.
        if (evt.getPropertyName().equals("title"))
            handler.setTabTitle((ClosableComponent)evt.getSource(), (String)evt.getNewValue());
    }
}
