/*
 * Ties actions to the session shown in the selected frame. performAction makes the selected
 * SessionFrame's session the proxy's recording session, and falls back to the default behaviour
 * only when there is no main frame. getSession prefers the superclass session, otherwise takes the
 * session from the selected SessionFrame, and returns null when neither exists.
 */
package com.xk72.charles.gui.sessionactions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.lib.ClosableComponent;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.handlers.DefaultHandler;
import com.xk72.charles.model.Session;

public final class SessionAwareAction extends DefaultHandler {
	@Override
	protected final void performAction() {
		try {
			ClosableComponent frame;
			if((frame = CharlesFrame.getCharlesFrame().getSelectedFrame()) != null) {
				// A non-session frame, or no selected frame, leaves the recording session
				// unchanged, and in that case the superclass action does not run either.
				if(frame instanceof SessionFrame) {
					SessionFrame sessionFrame; 
					sessionFrame = (SessionFrame)frame;
					CharlesContext.getInstance().getProxyManager().setRecordingSession(sessionFrame.getSession());
				}
			}			
		} catch (NoCharlesFrameException exception) {
			super.performAction();
		}
	}
	@Override
	protected final Session getSession() {
		Session session;
		// The frame lookup runs only when the superclass has no session. A missing main frame is
		// ignored, and null is returned.
		if((session = super.getSession()) == null) {
			try {
				ClosableComponent frame;
				if((frame = CharlesFrame.getCharlesFrame().getSelectedFrame()) != null) {
					if(frame instanceof SessionFrame) {
						SessionFrame sessionFrame; 
						sessionFrame = (SessionFrame)frame;
						session = sessionFrame.getSession();
					}
				}
			} catch (NoCharlesFrameException exception) {
				// ignore
			}
		}
		return session;
	}
}
