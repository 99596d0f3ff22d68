/*
 * Toggles recording into a session from a menu action. A click stops recording when a recording
 * session exists; otherwise it starts recording into the session of the main frame's selected
 * frame.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ClosableComponent;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectedSessionProxyListener implements ActionListener {
    private CharlesFrame frame;
    private ProxyMenu menu;

    SelectedSessionProxyListener(ProxyMenu menu, CharlesFrame frame1) {
        frame = frame1;
    }

    public final void actionPerformed(ActionEvent actionevent) {
        // A non-null recording session means recording is on, so the click clears it and returns
        // without looking at the selected frame.
        if (CharlesContext.getInstance().getProxyManager().getRecordingSession() != null) {
            CharlesContext.getInstance().getProxyManager().setRecordingSession((Session) null);
            return;
        }
        ClosableComponent c = frame.getSelectedFrame();
        // Recording starts only when the selected frame is a SessionFrame. With no selection or
        // another kind of frame, the click does nothing.
        if (c != null && c instanceof SessionFrame) {
            CharlesContext.getInstance().getProxyManager().setRecordingSession(((SessionFrame) c).getSession());
        }
    }
}
