/*
 * Shows the session frame's context menu for a navigator. On a press or release that triggers a
 * popup, it sets the navigator's range at the mouse point and reads the selected nodes. If that
 * selection is not null, it asks the frame to show the popup, and then consumes the event.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SessionPopupMouseListener extends MouseAdapter {

    private AbstractSessionFrame frame;

    SessionPopupMouseListener(AbstractSessionFrame frame) {
        super();
        this.frame = frame;
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        // Popup triggers come on press on some platforms and on release on others, so both
        // handlers check isPopupTrigger.
        if (mouseEvent.isPopupTrigger()) {
            showPopupFor(mouseEvent);
            mouseEvent.consume();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            showPopupFor(mouseEvent);
            mouseEvent.consume();
        }
    }

    private static void setRangeFromEvent(MouseEvent mouseEvent) {
        final NavigatorView navigatorView = NavigatorView.fromComponent(mouseEvent.getSource());
        navigatorView.setRange(mouseEvent.getX(), mouseEvent.getY());
    }

    private void showPopupFor(MouseEvent mouseEvent) {
        MouseEvent event = mouseEvent;
        NavigatorView navigatorView = NavigatorView.fromComponent(event.getSource());
        // The range is set at the clicked point before the selection is read from the same
        // navigator.
        navigatorView.setRange(event.getX(), event.getY());
        NavigatorView sourceView = NavigatorView.fromComponent(mouseEvent.getSource());
        ModelNode[] selectedNodes = (ModelNode[])sourceView.getSelectedNodes();
        if (selectedNodes != null) {
            frame.showPopup(selectedNodes, sourceView, mouseEvent);
        }
    }
}
