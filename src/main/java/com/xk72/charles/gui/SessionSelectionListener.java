/*
 * Item listener that ties recording to selection. Selecting the item records into the session of
 * the frame's selected SessionFrame, and deselecting it clears the recording session.
 */
package com.xk72.charles.gui;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.lib.ClosableComponent;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SessionSelectionListener implements ItemListener {
   private SessionPane owner;
   private CharlesFrame frame;
   private ProxyManager manager;

   SessionSelectionListener(SessionPane owner, CharlesFrame frame, ProxyManager manager) {
      this.frame = frame;
      this.manager = manager;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
         ClosableComponent selectedFrame;
         // If nothing is selected or the selection is not a SessionFrame, the recording session is
         // left unchanged.
         if ((selectedFrame = frame.getSelectedFrame()) != null && selectedFrame instanceof SessionFrame) {
            manager.setRecordingSession(((SessionFrame) selectedFrame).getSession());
         }
      } else if (manager.getRecordingSession() != null) {
         manager.setRecordingSession((Session) null);
      }
   }
}
