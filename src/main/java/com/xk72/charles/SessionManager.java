/*
 * Contract for creating, opening and saving sessions, and for registering handlers for session
 * file events; opening can throw IOException, while saving returns a success flag instead.
 */
package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface SessionManager {

    void addListener(SessionFileHandler sessionFileHandler);

    void removeListener(SessionFileHandler sessionFileHandler);

    Session createSession();

    Collection<Session> openFiles(List<File> files) throws IOException;

    Session openFile(File file) throws IOException;

    boolean saveSession(Session session, File file);
}
