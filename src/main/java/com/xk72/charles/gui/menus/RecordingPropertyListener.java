/*
 * Keeps the recording menu item in step with the proxy manager's recording session. When a session
 * starts, it moves its "name" subscription from the previous session's frame to the new one and
 * shows Stop Recording with that frame's name. When recording ends, it resets the label and
 * enables the item only while a session frame is selected. It also receives renames of the
 * subscribed frame and rewrites the label with the new name.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ClosableComponent;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class RecordingPropertyListener implements PropertyChangeListener {
    private JMenuItem recordingItem;
    private CharlesFrame frame;
    private ProxyMenu menu;

    RecordingPropertyListener(final ProxyMenu menu, JMenuItem r, CharlesFrame f) {
        this.recordingItem = r;
        this.frame = f;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("recordingSession")) {
            if (e.getNewValue() != null) {
                // Unsubscribing from the previous frame stops a later rename there from
                // overwriting the label for the new session.
                Session old = (Session) e.getOldValue();
                if (old != null) {
                    SessionFrame oldSessionFrame = CharlesFrame.getInstance().findSessionFrame(old);
                    if (oldSessionFrame != null) {
                        oldSessionFrame.removePropertyChangeListener("name", this);
                    }
                }

                // The item is enabled whether or not a frame is found. Without a frame, the label
                // and subscription are left unchanged.
                recordingItem.setEnabled(true);
                Session session = (Session) e.getNewValue();
                SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(session);
                if (sessionFrame != null) {
                    recordingItem.setText("Stop Recording (" + sessionFrame.getName() + ")");
                    sessionFrame.addPropertyChangeListener("name", this);
                }
            } else {
                // With no recording session, recording can start only when the selected frame is a
                // session frame.
                ClosableComponent c = frame.getSelectedFrame();
                if (c != null && c instanceof SessionFrame) {
                    recordingItem.setEnabled(true);
                } else {
                    recordingItem.setEnabled(false);
                }
                recordingItem.setText("Start Recording");
            }
        } else if (e.getPropertyName().equals("name")) {
            // The event comes from the subscribed session frame, so its new name replaces the one
            // shown.
            recordingItem.setText("Stop Recording (" + e.getNewValue() + ")");
        }
    }
}
