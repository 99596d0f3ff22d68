// Stand-in for the vendor's update check (POST https://www.vendor.example/latest.do and latest-auto.do,
// body v=VERSION&jv=...&int=...). It listens on port 443 of a loopback address, to which a hosts file
// (jdk.net.hosts.file) sends www.vendor.example, with a self-signed certificate the JVM is told to
// trust (javax.net.ssl.trustStore). It answers with the version it was started with when that is
// newer than the posted v, else with an empty body, which the program reads as "no newer version".
// Manual run: java -cp 'target/charles-1.0-SNAPSHOT.jar:target/lib/*' standin.UpdateServer VERSION [address [hostsFile]]
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

public final class UpdateServer {
    public static final String HOST_NAME = "www.vendor.example";
    private final String latestVersion;
    private final StandInTls tls;
    private final HttpsServer server;
    private volatile String lastQuery;

    private UpdateServer(String latestVersion, String address) throws IOException, GeneralSecurityException {
        this.latestVersion = latestVersion;
        tls = new StandInTls(HOST_NAME);
        server = tls.createServer(new InetSocketAddress(InetAddress.getByName(address), 443));
        server.createContext("/", this::handle);
        server.start();
    }

    public static UpdateServer start(String latestVersion, String address) throws IOException, GeneralSecurityException {
        return new UpdateServer(latestVersion, address);
    }

    /**
     * A client context that trusts this stand-in's certificate.
     */
    public SSLContext clientContext() throws GeneralSecurityException, IOException {
        return tls.clientContext();
    }

    /**
     * The path and form body of the last check, e.g. "/latest.do v=1.0&...".
     */
    public String getLastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!path.equals("/latest.do") && !path.equals("/latest-auto.do")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        lastQuery = path + " " + query;
        String version = "";
        for (String pair : query.split("&")) {
            if (pair.startsWith("v=")) {
                version = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        byte[] body = (compareVersions(latestVersion, version) > 0 ? latestVersion + "\n" : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Compares dotted versions number by number; "4.6b2" is older than "4.6".
     */
    static int compareVersions(String a, String b) {
        String[] left = a.split("[.]");
        String[] right = b.split("[.]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int compare = compareParts(i < left.length ? left[i] : "0", i < right.length ? right[i] : "0");
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    private static int compareParts(String a, String b) {
        int compare = Long.compare(number(a), number(b));
        if (compare != 0) {
            return compare;
        }
        boolean aBeta = !a.matches("\\d*");
        boolean bBeta = !b.matches("\\d*");
        return aBeta == bBeta ? a.compareTo(b) : (aBeta ? -1 : 1);
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: standin.UpdateServer VERSION [address [hostsFile]]");
            System.exit(1);
        }
        String address = args.length > 1 ? args[1] : "127.0.0.3";
        File hostsFile = new File(args.length > 2 ? args[2] : "standin-hosts");
        UpdateServer updateServer = start(args[0], address);
        File trustStore = new File(hostsFile.getAbsoluteFile().getParentFile(), "standin-update.p12");
        updateServer.tls.writeTrustStore(trustStore);
        StandInTls.addHosts(hostsFile, address, HOST_NAME);
        System.out.println("Update stand-in answering " + args[0] + " on " + address + ":443; start the program with -Djdk.net.hosts.file=" + hostsFile.getAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + trustStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + StandInTls.PASSWORD);
    }
}
