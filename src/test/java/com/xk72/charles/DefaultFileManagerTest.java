/*
 * Round-trips captured sessions through DefaultFileManager. A two-entry HAR log, held as a string,
 * is written to a temporary directory and opened. The resulting Session is flattened into a
 * transaction list sorted by start time, which each test checks or saves again. The parameterized
 * test saves that session in six formats and compares every reopened transaction field by field
 * with a freshly opened copy. Other tests build SAZ zip archives and pcap captures byte by byte,
 * so importers for other tools' files are tested without fixture files. A CharlesContext with a
 * default configuration must exist before any test runs, which the static setup ensures.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.Fields;
import com.app.proxy.ProxyEventStatus;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Sessions saved and opened through the file manager, one format family per test; formats are
 * chosen by file extension.
 */
class DefaultFileManagerTest {
    // The second response body holds bytes that XML cannot carry as text; the first one has
    // surrounding whitespace and a CDATA terminator, which must survive every format.
    private static final String HAR = "{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"t\",\"version\":\"1\"},\"entries\":["
            + "{\"startedDateTime\":\"2020-01-02T03:04:05.678+00:00\",\"time\":50,"
            + "\"request\":{\"method\":\"GET\",\"url\":\"http://127.0.0.1:8080/a/b?x=1\",\"httpVersion\":\"HTTP/1.1\","
            + "\"headers\":[{\"name\":\"Host\",\"value\":\"127.0.0.1:8080\"},{\"name\":\"Accept\",\"value\":\"*/*\"}],"
            + "\"queryString\":[{\"name\":\"x\",\"value\":\"1\"}],\"headersSize\":-1,\"bodySize\":0},"
            + "\"response\":{\"status\":200,\"statusText\":\"OK\",\"httpVersion\":\"HTTP/1.1\","
            + "\"headers\":[{\"name\":\"Content-Type\",\"value\":\"text/html; charset=UTF-8\"}],"
            + "\"content\":{\"size\":19,\"mimeType\":\"text/html\",\"text\":\"  <b>]]>\\u00e9</b>\\n\"},\"headersSize\":40,\"bodySize\":19},"
            + "\"timings\":{\"send\":1,\"wait\":20,\"receive\":29}},"
            + "{\"startedDateTime\":\"2020-01-02T03:04:06.000+00:00\",\"time\":10,"
            + "\"request\":{\"method\":\"POST\",\"url\":\"http://127.0.0.1:8080/form\",\"httpVersion\":\"HTTP/1.1\","
            + "\"headers\":[{\"name\":\"Host\",\"value\":\"127.0.0.1:8080\"},{\"name\":\"Content-Type\",\"value\":\"application/x-www-form-urlencoded\"}],"
            + "\"postData\":{\"mimeType\":\"application/x-www-form-urlencoded\",\"params\":[{\"name\":\"a\",\"value\":\"1 2\"},{\"name\":\"b\",\"value\":\"z\"}]}},"
            + "\"response\":{\"status\":201,\"statusText\":\"Created\",\"httpVersion\":\"HTTP/1.1\","
            + "\"headers\":[{\"name\":\"Content-Type\",\"value\":\"application/octet-stream\"}],"
            + "\"content\":{\"size\":3,\"mimeType\":\"application/octet-stream\",\"text\":\"AP8Q\",\"encoding\":\"base64\"}},"
            + "\"timings\":{\"send\":1,\"wait\":5,\"receive\":4}}"
            + "]}}";

    /**
     * JUnit gives each test method a fresh directory here, so fixed names such as out.chls never
     * collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own manager.
     */
    private final DefaultFileManager fileManager = new DefaultFileManager();

    /**
     * The HAR and trace exporters name the application version, and bodies are buffered within
     * the configured recording limit, so a context with a default configuration is needed.
     */
    @BeforeAll
    static void context() {
        // The guard keeps a context already installed by another test class in the same JVM.
        if (CharlesContext.getInstance() == null) {
            CharlesConfiguration configuration = new CharlesConfiguration();
            configuration.init();
            // The anonymous subclass only overrides getConfiguration, so every lookup returns the
            // default configuration initialised above; no reference to it is kept here.
            new CharlesContext() {
                @Override
                public CharlesConfiguration getConfiguration() {
                    return configuration;
                }
            };
        }
    }

    /**
     * Each call writes and parses the file anew, so callers get independent Session objects they
     * may change freely.
     */
    private Session openHar() throws IOException {
        // An upper-case extension still selects the HAR importer.
        File har = dir.resolve("in.HAR").toFile();
        Files.writeString(har.toPath(), HAR);
        return fileManager.openFile(har);
    }

    /**
     * Flattens the session tree through a TransactionCollection and sorts by start time, so index
     * 0 is the GET entry and index 1 the POST entry whatever order a format stores them in.
     */
    private static List<Transaction> transactions(Session session) {
        TransactionCollection collection = new TransactionCollection();
        collection.addNode(session);
        List<Transaction> list = new ArrayList<Transaction>(collection.getTransactions());
        // Copying into a new ArrayList first lets the sort run without touching the collection's
        // own list.
        list.sort(Comparator.comparing(Transaction::getStartTime));
        return list;
    }

    @Test
    void harIsReadIntoRequestsAndResponses() throws IOException {
        List<Transaction> txs = transactions(openHar());
        assertEquals(2, txs.size());
        Transaction get = txs.get(0);
        assertEquals("GET", get.getMethod());
        assertEquals("127.0.0.1", get.getHost());
        assertEquals(8080, get.getPort());
        assertEquals("/a/b", get.getPath());
        assertEquals("x=1", get.getQuery());
        assertEquals(200, get.getResponseStatus());
        // The first line is rebuilt from the method, the path plus query and the version, since
        // the HAR holds a full URL.
        assertEquals("GET /a/b?x=1 HTTP/1.1", ((HttpFields) get.getRequestHeader()).getFirstLine());
        // The JSON escapes are decoded, so the leading spaces, the CDATA terminator, the accented
        // letter and the trailing newline all reach the body unchanged.
        assertEquals("  <b>]]>\u00e9</b>\n", new String(get.getResponseBody(), StandardCharsets.UTF_8));
        // The start is the epoch milliseconds of startedDateTime; the end adds the entry's time of
        // 50 ms, so 1577934245678 + 50 = 1577934245728.
        assertEquals(1577934245678L, get.getStartTime().getTime());
        assertEquals(1577934245728L, get.getEndTime().getTime());
        Transaction post = txs.get(1);
        // Form params are encoded back into the body, a space as %20.
        assertEquals("a=1%202&b=z", new String(post.getRequestBody(), StandardCharsets.ISO_8859_1));
        // Content marked with base64 encoding comes back as raw bytes, including a zero byte and a
        // 0xff byte.
        assertArrayEquals(new byte[]{0, (byte) 0xff, 0x10}, post.getResponseBody());
        assertEquals(201, post.getResponseStatus());
    }

    /**
     * Each extension selects a different writer and reader; a format that dropped or rewrote a
     * header, body byte or timestamp fails one of the comparisons below.
     */
    @ParameterizedTest
    @ValueSource(strings = {"chls", "chlsj", "chlsx", "xml", "trace", "har"})
    void savedSessionOpensWithTheSameTransactions(String extension) throws IOException {
        // The reference copy is opened separately from the one saved, so anything the writer
        // changes in its input cannot hide a difference.
        List<Transaction> original = transactions(openHar());
        File file = dir.resolve("out." + extension).toFile();
        assertTrue(fileManager.saveSession(openHar(), file));
        // The sort in transactions() lets a format that writes entries in another order still
        // compare pairwise.
        List<Transaction> reopened = transactions(fileManager.openFile(file));
        assertEquals(original.size(), reopened.size());
        for (int i = 0; i < original.size(); i++) {
            Transaction a = original.get(i);
            Transaction b = reopened.get(i);
            assertEquals(a.getMethod(), b.getMethod());
            assertEquals(a.getProtocol(), b.getProtocol());
            assertEquals(a.getHost(), b.getHost());
            assertEquals(a.getPort(), b.getPort());
            assertEquals(a.getPath(), b.getPath());
            assertEquals(a.getQuery(), b.getQuery());
            assertEquals(a.getStartTime(), b.getStartTime());
            assertEquals(a.getResponseStatus(), b.getResponseStatus());
            assertSameFields(a.getRequestHeader(), b.getRequestHeader());
            assertSameFields(a.getResponseHeader(), b.getResponseHeader());
            assertArrayEquals(a.getRequestBody(), b.getRequestBody());
            assertArrayEquals(a.getResponseBody(), b.getResponseBody());
        }
    }

    /**
     * Compares header fields by position with exact strings, so order, duplicates and name case
     * must all survive, not only the set of values.
     */
    private static void assertSameFields(Fields expected, Fields actual) {
        assertNotNull(actual);
        assertEquals(expected.getFieldCount(), actual.getFieldCount());
        for (int i = 0; i < expected.getFieldCount(); i++) {
            assertEquals(expected.getFieldName(i), actual.getFieldName(i));
            assertEquals(expected.getFieldValue(i), actual.getFieldValue(i));
        }
    }

    @Test
    void importedTraceKeepsAResponseBodyOverTheMemoryLimit() throws IOException {
        Session session = openHar();
        // Only the last byte is non-zero, so a body cut short or zero-padded to the right length
        // would not match.
        byte[] big = new byte[300000];
        big[299999] = 'z';
        transactions(session).get(0).setResponseBody(big);
        File trace = dir.resolve("big.trace").toFile();
        assertTrue(fileManager.saveSession(session, trace));
        // importFiles is given a one-element array, and its returned session is flattened the same
        // way as the others.
        List<Transaction> txs = transactions(fileManager.importFiles(new File[]{trace}));
        assertEquals(2, txs.size());
        assertArrayEquals(big, txs.get(0).getResponseBody());
    }

    @Test
    void transactionThatFailedBeforeTheRequestCompletedIsSavedAsJson() throws IOException {
        Session session = openHar();
        Transaction failed = transactions(session).get(0);
        // Clearing the three later timestamps and marking EXCEPTION mimics a transaction that
        // failed before its request finished; the JSON writer must still report success with these
        // null times.
        failed.setRequestCompleteTime(null);
        failed.setResponseBeginTime(null);
        failed.setEndTime(null);
        failed.setStatus(ProxyEventStatus.EXCEPTION);
        assertTrue(fileManager.saveSession(session, dir.resolve("failed.chlsj").toFile()));
    }

    @Test
    void csvHasAHeaderRowAndOneRowPerTransaction() throws IOException {
        File csv = dir.resolve("out.csv").toFile();
        assertTrue(fileManager.saveSession(openHar(), csv));
        List<String> lines = Files.readAllLines(csv.toPath());
        // Three lines: the header row plus one row for each of the two HAR entries.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("URL,Status,Response Code"), lines.get(0));
        // The URL column leads each data row, rebuilt from host, port, path and query.
        assertTrue(lines.get(1).startsWith("http://127.0.0.1:8080/a/b?x=1,"), lines.get(1));
        // An extension that selects no writer makes saveSession return false.
        assertFalse(fileManager.saveSession(openHar(), dir.resolve("out.unknown").toFile()));
    }

    @Test
    void sazArchiveIsImported() throws IOException {
        File saz = dir.resolve("in.saz").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saz))) {
            // The three raw entries share the number 1 and must merge into one transaction. The _c
            // file holds the client request, _s the server response and _m the session metadata.
            entry(zip, "raw/1_c.txt", "GET http://127.0.0.1/x?y=2 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
            entry(zip, "raw/1_s.txt", "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n0\r\n\r\n");
            // The metadata supplies the start time from ClientBeginRequest, the DNS time of 7 and
            // the client address from the x-clientip flag, each checked below.
            entry(zip, "raw/1_m.xml", "<?xml version=\"1.0\"?><Session><SessionTimers"
                    + " ClientBeginRequest=\"2020-01-02T03:04:05.1234567-08:00\" ClientDoneResponse=\"2020-01-02T03:04:05.5-08:00\""
                    + " DNSTime=\"7\"/><SessionFlags><SessionFlag N=\"x-clientip\" V=\"127.0.0.1\"/></SessionFlags></Session>");
            // An entry outside raw/ must add no transaction, which the size check of one confirms.
            entry(zip, "other.txt", "ignored");
        }
        List<Transaction> txs = transactions(fileManager.openFile(saz));
        assertEquals(1, txs.size());
        Transaction tx = txs.get(0);
        assertEquals("127.0.0.1", tx.getHost());
        assertEquals("/x", tx.getPath());
        assertEquals("y=2", tx.getQuery());
        assertEquals(200, tx.getResponseStatus());
        // The chunked response is stored unchunked.
        assertEquals("hello", new String(tx.getResponseBody(), StandardCharsets.ISO_8859_1));
        // The fraction is cut to milliseconds and the offset's colon removed.
        assertEquals(1577963045123L, tx.getStartTime().getTime());
        // DNSTime="7" in the metadata becomes a DNS duration of 7.
        assertEquals(Long.valueOf(7), tx.getDnsDuration());
        assertEquals("127.0.0.1", tx.getClientAddress().getHostAddress());
    }

    /**
     * Writes one entry with the text as ISO-8859-1 bytes, so each char maps to exactly one byte
     * and the CRLF line ends stay as written.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
        zip.closeEntry();
    }

    @Test
    void pcapCaptureIsImported() throws IOException {
        byte[] client = {127, 0, 0, 1};
        byte[] server = {127, 0, 0, 2};
        ByteArrayOutputStream pcap = new ByteArrayOutputStream();
        // Little-endian global header: magic, version 2.4, zone, sigfigs, snaplen, Ethernet.
        pcap.writeBytes(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4)
                .putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
        // A handshake comes first: a SYN (0x02) from the client at sequence 1000, then a SYN-ACK
        // (0x12) at server sequence 5000. Both data segments are PSH-ACK (0x18) at the next
        // sequence numbers, 1001 and 5001.
        packet(pcap, 1000, client, 40000, server, 80, 1000, 0x02, "");
        packet(pcap, 1001, server, 80, client, 40000, 5000, 0x12, "");
        // The request line carries only the path, so the host checked below can come from the Host
        // header or the server address, both 127.0.0.2.
        packet(pcap, 1002, client, 40000, server, 80, 1001, 0x18, "GET /p?q=1 HTTP/1.1\r\nHost: 127.0.0.2\r\n\r\n");
        // Content-Length 5 bounds the body to exactly the five bytes of hello.
        packet(pcap, 1003, server, 80, client, 40000, 5001, 0x18, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");
        File file = dir.resolve("in.pcap").toFile();
        Files.write(file.toPath(), pcap.toByteArray());
        List<Transaction> txs = transactions(fileManager.openFile(file));
        assertEquals(1, txs.size());
        Transaction tx = txs.get(0);
        assertEquals("GET", tx.getMethod());
        assertEquals("127.0.0.2", tx.getHost());
        assertEquals("/p", tx.getPath());
        assertEquals("q=1", tx.getQuery());
        assertEquals(200, tx.getResponseStatus());
        assertEquals("hello", new String(tx.getResponseBody(), StandardCharsets.ISO_8859_1));
        // The start is the capture time of the packet carrying the request: 1002 seconds with zero
        // microseconds, so 1002 * 1000 = 1002000 ms.
        assertEquals(1002000L, tx.getStartTime().getTime());
    }

    /**
     * Appends one pcap record: a 16-byte little-endian record header, then an Ethernet, IPv4 and
     * TCP frame with no options, carrying the payload in a single segment.
     */
    private static void packet(ByteArrayOutputStream pcap, int seconds, byte[] src, int srcPort, byte[] dst, int dstPort,
                               int seq, int flags, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        // Holds 14 Ethernet bytes, 20 IPv4 bytes and 20 TCP header bytes plus the payload, in
        // ByteBuffer's default big-endian order, which is network byte order.
        ByteBuffer p = ByteBuffer.allocate(14 + 20 + 20 + data.length);
        // Both MAC addresses are zero; EtherType 0x0800 marks an IPv4 frame.
        p.put(new byte[12]).putShort((short) 0x0800);
        // 0x45 means version 4 with a 20-byte header. The total length counts the 20 IP and 20 TCP
        // header bytes plus the payload. TTL is 64, protocol 6 is TCP, and the checksum is left
        // zero.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (40 + data.length)).putShort((short) 1).putShort((short) 0)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(src).put(dst);
        // The acknowledgement number is zero. 0x50 sets a data offset of five 32-bit words, the
        // 20-byte header. The window is 65535, with checksum and urgent pointer zero.
        p.putShort((short) srcPort).putShort((short) dstPort).putInt(seq).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        p.put(data);
        // The buffer was filled exactly to its capacity, so the array holds no trailing zeros.
        byte[] frame = p.array();
        ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Seconds, zero microseconds, then the captured and original lengths, equal because each
        // frame is stored whole.
        header.putInt(seconds).putInt(0).putInt(frame.length).putInt(frame.length);
        pcap.writeBytes(header.array());
        pcap.writeBytes(frame);
    }
}
