/*
 * Item listener for the sequence focus toggle: each change re-applies the sequence filter and
 * stores the toggle's new selected state in the user interface configuration.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SequenceFocusListener implements ItemListener {

    private UserInterfaceConfiguration configuration;

    private AbstractSessionFrame frame;

    /**
     * C'tor.
     *
     * @param frame         the session frame
     * @param configuration the user interface configuration
     */
    SequenceFocusListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // The filter is refreshed before the setting is saved. The stored value is read from
        // frame.sequenceFocusFilter, not from the event.
        AbstractSessionFrame.refreshSequenceFilter(frame);
        configuration.setSequenceFocused(frame.sequenceFocusFilter.isSelected());
    }
}
