/*
 * Turns files on disk into Session objects and writes sessions back out, picking an importer or
 * exporter by the file's extension. openFiles walks the files in order. AMF dumps, JSON dumps and
 * files that no filter accepts become synthetic transactions in one shared session, while every
 * other format yields a session of its own. importFiles instead merges everything into a single
 * session. Listeners added through addListener hear about each session as it is produced. They are
 * called from a copy of the list taken under this object's lock, so the callbacks run without
 * holding it.
 */
package com.xk72.charles;

import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.HarImporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SessionJsonImporter;
import com.xk72.charles.export.SessionSazImporter;
import com.xk72.charles.export.SessionTraceImporter;
import com.xk72.charles.export.Exporter;
import com.xk72.charles.export.SummaryExporterBase;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSessionImporter;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.FileCopier;
import com.app.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DefaultFileManager implements SessionManager {

    /**
     * Created lazily by addListener and guarded by this object's monitor; null means no listener
     * has ever been added.
     */
    private List<SessionFileHandler> listeners;

    /**
     * One filter per format, each accepting by extension; openFiles, importFiles and saveSession
     * test them in a fixed order and the first match decides how a file is handled.
     */
    protected final ExtensionFileFilter sessionFilter = new ExtensionFileFilter();
    protected final ExtensionFileFilter legacyChlsFormat;
    protected final ExtensionFileFilter amfFormat;
    protected final ExtensionFileFilter jsonDumpFormat;
    protected final ExtensionFileFilter traceFilter;
    protected final ExtensionFileFilter xmlSessionFilter;
    protected final ExtensionFileFilter harFilter;
    protected final ExtensionFileFilter sazFilter;
    protected final ExtensionFileFilter pcapFilter;
    protected final ExtensionFileFilter csvFilter;
    protected final ExtensionFileFilter jsonSessionFilter;

    public DefaultFileManager() {
        sessionFilter.addExtension("chls");
        sessionFilter.setDescription("Charles Session File");
        legacyChlsFormat = new ExtensionFileFilter();
        legacyChlsFormat.addExtension("ser");
        legacyChlsFormat.setDescription("Legacy Charles Session File");
        amfFormat = new ExtensionFileFilter();
        amfFormat.addExtension("amf");
        amfFormat.addExtension("amf0");
        amfFormat.addExtension("amf3");
        amfFormat.setDescription("AMF Dumps");
        jsonDumpFormat = new ExtensionFileFilter();
        // Plain .json is treated as a raw dump whose whole content becomes one response body,
        // while .chlsj below goes to the structured session importer.
        jsonDumpFormat.addExtension("json");
        jsonDumpFormat.setDescription("JSON Dumps");
        traceFilter = new ExtensionFileFilter();
        traceFilter.addExtension("trace");
        traceFilter.setDescription("HTTP Trace Files");
        xmlSessionFilter = new ExtensionFileFilter();
        // Both .chlsx and .xml are routed to the XML session importer and exporter.
        xmlSessionFilter.addExtension("chlsx");
        xmlSessionFilter.addExtension("xml");
        xmlSessionFilter.setDescription("XML Session File");
        jsonSessionFilter = new ExtensionFileFilter();
        jsonSessionFilter.addExtension("chlsj");
        jsonSessionFilter.setDescription("JSON Session File");
        harFilter = new ExtensionFileFilter();
        harFilter.addExtension("har");
        harFilter.setDescription("HTTP Archive");
        sazFilter = new ExtensionFileFilter();
        sazFilter.addExtension("saz");
        sazFilter.setDescription("Fiddler session");
        pcapFilter = new ExtensionFileFilter();
        pcapFilter.addExtension("pcap");
        pcapFilter.setDescription("Libpcap Files");
        // Only saveSession consults csvFilter, so opening a .csv file falls through to the
        // raw-bytes branch and yields a transaction with no Content-Type.
        csvFilter = new ExtensionFileFilter("csv", "Comma Separated File");
    }

    @Override
    public final synchronized void addListener(SessionFileHandler listener) {
        // ArrayList keeps duplicates, so a listener added twice is notified twice per event and
        // removeListener drops just one occurrence.
        if(listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    @Override
    public final synchronized void removeListener(SessionFileHandler listener) {
        // Removing before any add, or removing an unknown listener, does nothing.
        if(listeners != null) listeners.remove(listener);
    }

    /**
     * Announces a session through onSessionOpened, using the same copy-then-call pattern as the
     * other notifiers.
     */
    private void notifyImportStarted(Session session) {
        List l = null;
        // The copy lets a callback add or remove listeners without disturbing the iteration in
        // progress, which would otherwise fail with a ConcurrentModificationException.
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionOpened(session);
            }
    }

    /**
     * Reports through onSessionSavedAs that the session is tied to the given file.
     */
    private void notifyFileImported(Session session, File file) {
        List l = null;
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionSavedAs(session, file);
            }
    }

    /**
     * Reports the session through onSessionClosed.
     */
    private void notifyImportComplete(Session session) {
        List l = null;
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionClosed(session);
            }
    }

    /**
     * Returns its argument so openFiles can announce and collect a session in one expression.
     */
    private Session notifySessionListeners(Session session) {
        List l = null;
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionOpened(session);
            }
        return session;
    }

    /**
     * Same as notifySessionListeners but calls onSessionSavedAs with the source file, so listeners
     * learn which file each session-format import came from.
     */
    private Session notifyFileListeners(Session session, File file) {
        List l = null;
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionSavedAs(session, file);
            }
        return session;
    }

    @Override
    public final Session createSession() {
        Session session = new Session();
        List l = null;
        synchronized(this) {
            if(listeners != null) l = new ArrayList(listeners);
        }
        if(l != null)
            for(Iterator i = l.iterator(); i.hasNext();) {
                ((SessionFileHandler)i.next()).onSessionOpened(session);
            }
        return session;
    }

    /**
     * Returns, in input order, one session per trace, pcap, XML, JSON-session, HAR, SAZ or
     * chls/ser file, plus at most one trailing session for the rest. For example, [a.har, b.amf,
     * c.bin, d.trace] gives the HAR session, then the trace session, then one session holding two
     * transactions for b.amf and c.bin. An empty array gives an empty collection. An IOException
     * from any importer ends the loop, but sessions already announced stay announced.
     */
    protected final Collection<Session> openFiles(File[] files) throws IOException {

        Collection<Session> sessions = new ArrayList<>();
        // Accumulator shared by the AMF, JSON dump and raw branches; it stays null until the first
        // such file, so no empty session is created.
        Session session = null;

        for (File file : files) {
            if (amfFormat.accept(file)) {
                session = importAmf(file, session);
            } else if (traceFilter.accept(file)) {
                // Trace and pcap results are announced only as opened, with no file attached.
                sessions.add(notifySessionListeners(importTrace(file, null)));
            } else if (jsonDumpFormat.accept(file)) {
                session = importJson(file, session);
            } else if (xmlSessionFilter.accept(file)) {
                // The structured session formats report their file through onSessionSavedAs
                // instead of onSessionOpened.
                sessions.add(notifyFileListeners(importXmlSession(file, null), file));
            } else if (jsonSessionFilter.accept(file)) {
                sessions.add(notifyFileListeners(importJsonSession(file, null), file));
            } else if (harFilter.accept(file)) {
                sessions.add(notifyFileListeners(importHar(file, null), file));
            } else if (sazFilter.accept(file)) {
                sessions.add(notifyFileListeners(importSaz(file, null), file));
            } else if (sessionFilter.accept(file) || legacyChlsFormat.accept(file)) {
                sessions.add(notifyFileListeners(importGenericFile(file), file));
            } else if (pcapFilter.accept(file)) {
                sessions.add(notifySessionListeners(importPcap(file, null)));
            } else {
                session = importRawBytes(file, session);
            }
        }

        // The accumulated session is announced only here, after the loop, so it always comes last
        // in the result wherever its files appeared.
        if (session != null) {
            notifySessionListeners(session);
            sessions.add(session);
        }

        return sessions;
    }

    @Override
    public final Collection<Session> openFiles(List<File> files) throws IOException {
        // Converts to an array and follows all the rules of the array version.
        return openFiles(files.toArray(new File[files.size()]));
    }

    /**
     * Everything lands in one session, and listeners are told once at the end, never per file.
     * chls/ser results are merged in through addSession; the other importers fill the session.
     */
    protected final Session importFiles(File[] files) throws IOException {

        // This session is passed to each importer as its target, and their return values are
        // discarded, so only what an importer puts into it is kept.
        Session session = new Session();
        for (File file : files) {
            if (amfFormat.accept(file)) {
                importAmf(file, session);
            } else if (traceFilter.accept(file)) {
                importTrace(file, session);
            } else if (jsonDumpFormat.accept(file)) {
                importJson(file, session);
            } else if (xmlSessionFilter.accept(file)) {
                importXmlSession(file, session);
            } else if (jsonSessionFilter.accept(file)) {
                importJsonSession(file, session);
            } else if (harFilter.accept(file)) {
                importHar(file, session);
            } else if (sazFilter.accept(file)) {
                importSaz(file, session);
            } else if (sessionFilter.accept(file) || legacyChlsFormat.accept(file)) {
                // The chls/ser importer takes no target, so its separate result is merged in here.
                session.addSession(importGenericFile(file));
            } else if (pcapFilter.accept(file)) {
                importPcap(file, session);
            } else {
                importRawBytes(file, session);
            }
        }

        notifySessionListeners(session);
        return session;
    }

    @Override
    public final Session openFile(File file) throws IOException {
        // For one file, every branch of openFiles adds exactly one entry, so this returns that
        // entry; null is returned only if the collection comes back empty.
        Collection<Session> sessions = openFiles(new File[]{file});
        if (!sessions.isEmpty()) {
            return sessions.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public final boolean saveSession(Session session, File file) {
        Exporter exporter;
        if (sessionFilter.accept(file)) {
            exporter = new SessionFileExporter();
        } else if (csvFilter.accept(file)) {
            exporter = new CsvExporter();
        } else if (traceFilter.accept(file)) {
            exporter = new TraceExporter();
        } else if (xmlSessionFilter.accept(file)) {
            exporter = new SummaryExporterBase();
        } else if (jsonSessionFilter.accept(file)) {
            exporter = new JsonSessionExporter();
        } else if (harFilter.accept(file)) {
            exporter = new HarExporter();
        } else {
            return false;
        }
        try {
            exporter.exportToFile(session, file);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static Session importGenericFile(File file) {
        // Both chls and ser files are read by SessionFileImporter with no target, so each call
        // returns a session of its own.
        return new com.xk72.charles.export.SessionFileImporter().importSession(file, null);
    }

    private Session importAmf(File file, Session session) {
        // Appends to the given session, or to a new one if it is null. It returns the session that
        // received the transaction, so openFiles can keep accumulating into it.
        Session target = session != null ? session : new Session();
        addFileTransaction(file, "application/x-amf", target);
        return target;
    }

    /**
     * Follows the same target rule as importAmf, labelling the body "text/json".
     */
    private Session importJson(File file, Session session) {
        Session target = session != null ? session : new Session();
        addFileTransaction(file, "text/json", target);
        return target;
    }

    /**
     * Follows the same target rule, but adds no Content-Type header.
     */
    private Session importRawBytes(File file, Session session) {
        Session target = session != null ? session : new Session();
        addFileTransaction(file, null, target);
        return target;
    }

    /**
     * Builds one completed transaction per file, with host "Imported" and path "/" plus the file
     * name, so "capture.amf" shows as /capture.amf. Every timestamp is the file's last-modified
     * time, giving a zero-length timeline. The whole file becomes the response body, and no
     * request headers or body are set.
     */
    private void addFileTransaction(File file, String contentType, Session session) {
        byte[] bytes = readFileBytes(file);
        Transaction transaction = new Transaction();
        transaction.setHost("Imported");
        transaction.setPath("/" + file.getName());
        transaction.setStatus(ProxyEventStatus.COMPLETE);
        transaction.setStartTime(new Date(file.lastModified()));
        transaction.setRequestBeginTime(new Date(file.lastModified()));
        transaction.setRequestCompleteTime(new Date(file.lastModified()));
        transaction.setResponseBeginTime(new Date(file.lastModified()));
        transaction.setEndTime(new Date(file.lastModified()));
        HttpFields responseHttpFields = new HttpFields();
        // A null content type leaves the response header empty.
        if (contentType != null) {
            responseHttpFields.addField("Content-Type", contentType);
        }
        transaction.setResponseHeader(responseHttpFields);
        transaction.setResponseBody(bytes);
        session.addTransaction(transaction);
    }

    /**
     * Reads the entire file into memory, using a buffer presized to the file's length;
     * try-with-resources closes the stream even when copying fails.
     */
    private static byte[] readFileBytes(File file) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            try (FileInputStream fis = new FileInputStream(file)) {
                FileCopier.copyStream(fis, bos);
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            // read failures propagate unchecked
            throw rethrow(t);
        }
    }

    /**
     * Each importX helper wraps one importer class, handing it the file and the optional target
     * session and returning whatever it produces.
     */
    private static Session importTrace(File file, Session session) throws IOException {
        SessionTraceImporter importer = new SessionTraceImporter();
        return importer.importSession(file, session);
    }

    private static Session importXmlSession(File file, Session session) throws IOException {
        XmlSessionImporter importer = new XmlSessionImporter();
        return importer.importSession(file, session);
    }

    private static Session importJsonSession(File file, Session session) {
        SessionJsonImporter importer = new SessionJsonImporter();
        return importer.importSession(file, session);
    }

    private static Session importHar(File file, Session session) throws IOException {
        HarImporter importer = new HarImporter();
        return importer.importSession(file, session);
    }

    private static Session importSaz(File file, Session session) throws IOException {
        SessionSazImporter importer = new SessionSazImporter();
        return importer.importSession(file, session);
    }

    private static Session importPcap(File file, Session session) throws IOException {
        PcapSessionImporter importer = new PcapSessionImporter();
        return importer.importSession(file, session);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
