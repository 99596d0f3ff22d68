package com.xk72.charles.tools;

import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Starts the program headless with one tool's settings saved in its configuration file, as a user
 * would, and sends requests through its HTTP proxy.
 */
final class ToolTestSupport {
    private ToolTestSupport() {
    }

    static int freePort() throws Exception {
        // The port is released before it is returned, so the caller can bind it later.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    static HttpServer server(HttpHandler handler) throws Exception {
        // Binds loopback on an ephemeral port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at "/" sends every path to the handler.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Starts headless with the tool settings stored under the tool's name and returns the proxy
     * port.
     */
    static int start(File dir, String toolName, Configuration toolConfig) throws Exception {
        return start(dir, Map.of(toolName, toolConfig));
    }

    /** Starts headless with each tool's settings stored under its name. */
    static int start(File dir, Map<String, Configuration> tools) throws Exception {
        // The settings are written to a file that the program loads with -config, the same way a
        // user's saved settings are read.
        int proxyPort = freePort();
        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        configuration.getProxyConfiguration().setPort(proxyPort);
        configuration.getStartupConfiguration().setCheckUpdates(false);
        // Each entry is stored under its map key as the tool name.
        tools.forEach(configuration.getToolConfiguration()::createConfig);
        File configFile = new File(dir, "test.config");
        ConfigurationFiles.writeToFile(configFile, configuration);
        File data = new File(dir, "data");
        data.mkdirs();
        // This property is process-wide, so it must be set before Main.main reads it.
        System.setProperty("charles.data", data.getPath());
        Main.main(new String[] { "-headless", "-config", configFile.getPath() });
        return proxyPort;
    }

    static HttpURLConnection open(int proxyPort, String url) throws Exception {
        // The connection is returned unopened so callers can still set request headers.
        return (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
    }

    static void stop() {
        // Does nothing if the program never started, so it can run in a finally block after a
        // failed start.
        if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
            CharlesContext.getInstance().getProxyManager().stop();
        }
    }

    /**
     * Waits up to five seconds for a completed transaction with the path in the recording session.
     */
    static Transaction recorded(String path) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Transaction transaction = find(CharlesContext.getInstance().getProxyManager().getRecordingSession(), t -> path.equals(t.getPath()));
            // A response status above 0 means the response has been recorded, not only the
            // request.
            if (transaction != null && transaction.getResponseStatus() > 0) {
                return transaction;
            }
        }
        return null;
    }

    /** The first transaction under node that passes the test, or null. */
    static Transaction find(ModelNode node, Predicate<Transaction> test) {
        // Searches depth-first, testing a node before its children.
        if (node == null) {
            return null;
        }
        if (node instanceof Transaction && test.test((Transaction) node)) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = find(child, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
