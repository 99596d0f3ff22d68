/*
 * Adds or removes recording ignore patterns for the popup's ignore-key locations when a toggle
 * item changes state. Selecting adds an enabled pattern for each location whose pattern
 * containsPattern does not report. Deselecting does something only when the popup reports the node
 * as ignored. It then strips stored patterns equal to each location's pattern.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class IgnoreHostsToggleListener implements ItemListener {

    private AbstractModelNodePopupMenu parentPopupMenu;

    IgnoreHostsToggleListener(AbstractModelNodePopupMenu parentPopupMenu) {
        this.parentPopupMenu = parentPopupMenu;
    }

    public final void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            LocationPatternConfiguration patternConfig = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
            for (Location l : parentPopupMenu.getIgnoreKey()) {
                DefaultLocationMatch lp = new DefaultLocationMatch(l);
                // The pattern is removed in its disabled form first, and then added with the
                // enabled flag set.
                if (!patternConfig.containsPattern(lp)) {
                    lp.setEnabled(false);
                    patternConfig.removeLocationPattern(lp);
                    lp.setEnabled(true);
                    patternConfig.addLocationPattern(lp);
                }
            }
        } else {
            if (parentPopupMenu.isIgnored()) {
                LocationPatternConfiguration patterns = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
                for (Location l : parentPopupMenu.getIgnoreKey()) {
                    DefaultLocationMatch lp = new DefaultLocationMatch(l);
                    while (patterns.getLocationPatterns().remove(lp)) ;
                    lp.setEnabled(false);
                    while (patterns.getLocationPatterns().remove(lp)) ;
                }
            }
        }
    }
}
