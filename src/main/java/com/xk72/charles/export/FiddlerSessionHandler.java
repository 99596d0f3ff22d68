/*
 * A SAX content handler that fills in the FiddlerSession given to its constructor from element
 * attributes as the parser reports them. A SessionTimers element becomes a new
 * FiddlerSessionTimers object, each SessionFlag element adds one name/value flag, and a PipeInfo
 * element sets the pipe-reuse value. Only element starts are handled, so other elements, nesting
 * and text content are ignored.
 */
package com.xk72.charles.export;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FiddlerSessionHandler extends DefaultHandler {
    private SessionSazImporter.FiddlerSession session;
    private SessionSazImporter importer;
    
    FiddlerSessionHandler(SessionSazImporter importer, SessionSazImporter.FiddlerSession session) {
        super();
        this.session = session;
    }
    
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Timestamps are kept as the raw attribute strings, while the four duration attributes are
        // parsed to long; each SessionTimers element builds a fresh timers object and hands it to
        // setSessionTimers.
        if (qName.equals("SessionTimers")) {
            SessionSazImporter.FiddlerSessionTimers timers = new SessionSazImporter.FiddlerSessionTimers();
            timers.setClientConnected(attributes.getValue("ClientConnected"));
            timers.setClientBeginRequest(attributes.getValue("ClientBeginRequest"));
            timers.setClientDoneRequest(attributes.getValue("ClientDoneRequest"));
            timers.setGatewayTime(parseDuration(attributes.getValue("GatewayTime")));
            timers.setDnsTime(parseDuration(attributes.getValue("DNSTime")));
            timers.setTcpConnectTime(parseDuration(attributes.getValue("TCPConnectTime")));
            timers.setHttpsHandshakeTime(parseDuration(attributes.getValue("HTTPSHandshakeTime")));
            timers.setServerConnected(attributes.getValue("ServerConnected"));
            timers.setFiddlerBeginRequest(attributes.getValue("FiddlerBeginRequest"));
            timers.setServerGotRequest(attributes.getValue("ServerGotRequest"));
            timers.setServerBeginResponse(attributes.getValue("ServerBeginResponse"));
            timers.setServerDoneResponse(attributes.getValue("ServerDoneResponse"));
            timers.setClientBeginResponse(attributes.getValue("ClientBeginResponse"));
            timers.setClientDoneResponse(attributes.getValue("ClientDoneResponse"));
            session.setSessionTimers(timers);
        } else if (qName.equals("SessionFlag")) {
            // N carries the flag name and V its value; either is null if the attribute is absent.
            session.setFlag(attributes.getValue("N"), attributes.getValue("V"));
        } else if (qName.equals("PipeInfo")) {
            session.setPipeReused(attributes.getValue("Reused"));
        }
    }
    
    /**
     * An absent attribute yields 0, so "15" becomes 15 and a missing DNSTime becomes 0;
     * non-numeric text throws NumberFormatException out of startElement and stops the parse.
     */
    private static long parseDuration(String d) {
        return d != null ? Long.parseLong(d) : 0;
    }
}
