/*
 * Imports a packet capture into a Session by grouping TCP packets into connections and replaying
 * each connection's HTTP traffic into the session. readPackets reads records until END or end of
 * file. It keys each TCP packet by its addresses and ports and files it under an existing stream's
 * key or reversed key, so both directions of a connection share one TcpStream. importSession then
 * has each stream populate the session and sorts the session's children once at the end.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.export.SessionImporter;
import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PcapSessionImporter implements SessionImporter {

    private static final Logger logger = Logger.getLogger(PcapSessionImporter.class.getName());

    private static String formatName = "pcap";

    /**
     * A null session is replaced by a new one; otherwise streams are added to the caller's
     * session. Streams come out of a HashMap in no set order, so ordering is left to the final
     * sortChildren call.
     */
    @Override
    public final Session importSession(File file, Session session) throws IOException {
        Map<StreamKey, TcpStream> streams = readPackets(file);

        if (session == null)
            session = new Session();

        for (TcpStream stream : streams.values()) {
            logger.fine("Analysing stream: " + stream.getKey());
            stream.populateSession(session);
        }

        session.sortChildren(true);
        return session;
    }

    /**
     * Imports a fixed file path into a new session, discards the result and exits the JVM.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/Users/user/Documents/workspace/project/test/pcap/evidence03.pcap");
        new PcapSessionImporter().importSession(file, null);
        System.exit(0);
    }


    private static Map<StreamKey, TcpStream> readPackets(File file) throws IOException {
        PcapFileReader source = new PcapFileReader(file);
        try {

        Map<StreamKey, TcpStream> streams = new HashMap<StreamKey, TcpStream>();
        PcapRecord record = source.readNextPacket();
        while (record != PcapRecord.END) {
            // Null records and non-TCP records are skipped.
            if (record != null) {
                if (record instanceof TcpPacket) {
                    TcpPacket packet = (TcpPacket) record;
                    StreamKey key = new StreamKey(packet.getSourceAddress(), packet.getDestAddress(), packet.srcPort, packet.dstPort);
                    TcpStream stream;
                    boolean isOutbound = true;
                    if ((stream = streams.get(key)) == null) {
                        if ((stream = streams.get(key.reverse())) == null) {
                            stream = new TcpStream(key);
                            streams.put(key, stream);
                            isOutbound = true;
                        }
                        else {
                            isOutbound = false;
                        }
                    }
                    if (isOutbound)
                        stream.addOutbound(packet);
                    else
                        stream.addInbound(packet);

                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("GOT PACKET from " + packet.getSourceAddress() + " to " + packet.getDestAddress());
                    }
                }
            }
            // An EOFException here counts as END, so a capture cut off mid-record still yields the
            // streams read so far.
            try {
                record = source.readNextPacket();
            } catch (EOFException e) {
                record = PcapRecord.END;
            }
        }
        return streams;
        } finally {
            source.close();
        }
    }
}
