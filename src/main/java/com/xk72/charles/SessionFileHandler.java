/*
 * Callbacks for a session that is opened, saved to a new file, or closed.
 */
package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;

public interface SessionFileHandler {
   void onSessionOpened(Session session);

   void onSessionSavedAs(Session session, File file);

   void onSessionClosed(Session session);
}
