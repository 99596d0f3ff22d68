/*
 * Reads a session file as UTF-8 XML and lets SessionXmlHandler fill a Session from the parse
 * events, returning that session.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.lib.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlSessionImporter extends ValueParser {
    @Override
    public final Session importSession(File file, Session session) throws IOException {
        // A null session gets a new empty Session; otherwise the caller's object is the one filled
        // and returned.
        if (session == null) {
            session = new Session();
        }
        SessionXmlHandler handler = new SessionXmlHandler(this, session);
        XmlParser parser = new XmlParser(handler);
        parser.setNamespaceAware(true);
        // Try-with-resources closes the file reader on success and on failure.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            parser.parse(new InputSource(reader));
            return session;
        } catch (SAXException saxException) {
            throw new IOException(saxException);
        }
    }
}
