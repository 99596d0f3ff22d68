/*
 * Contract for reading a file into a Session, reporting read failures as IOException.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public interface SessionImporter {

    public Session importSession(File f, Session session) throws IOException;

}
