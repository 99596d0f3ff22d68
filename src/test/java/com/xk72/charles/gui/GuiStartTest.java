package com.xk72.charles.gui;

import com.renleto.util.ConfigurationFiles;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Starts the desktop program as "java -jar" does, sends a request through its proxy and expects
 * the main window to show the transaction in the selected session window. Needs a display.
 */
class GuiStartTest {

    @Test
    void windowOpensAndShowsRecordedTransaction(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        int proxyPort;
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello from the server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CharlesConfiguration configuration = new CharlesConfiguration();
            configuration.init();
            configuration.getProxyConfiguration().setPort(proxyPort);
            configuration.getStartupConfiguration().setCheckUpdates(false);
            File configFile = new File(dir, "test.config");
            ConfigurationFiles.writeToFile(configFile, configuration);
            File data = new File(dir, "data");
            data.mkdirs();
            System.setProperty("charles.data", data.getPath());

            Main.main(new String[] { "-config", configFile.getPath() });

            CharlesFrame frame = CharlesFrame.getInstance();
            assertNotNull(frame, "the main window was not created");
            assertTrue(frame.isVisible());
            assertTrue(CharlesContext.getInstance() instanceof AppSettingsHolder);

            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            try (InputStream in = connection.getInputStream()) {
                assertEquals("hello from the server", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
            assertNotNull(session, "no session is recording");
            SessionFrame sessionFrame = frame.findSessionFrame(session);
            assertNotNull(sessionFrame, "the recording session has no window");
            assertSame(sessionFrame, frame.getSelectedFrame());
            Transaction transaction = null;
            for (long end = System.currentTimeMillis() + 5000; transaction == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                transaction = find(sessionFrame.getSession(), "/page");
            }
            assertNotNull(transaction, "the transaction was not recorded");
        } finally {
            server.stop(0);
            if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
                CharlesContext.getInstance().getProxyManager().stop();
            }
            if (CharlesFrame.getInstance() != null) {
                CharlesFrame.getInstance().dispose();
            }
        }
    }

    private static Transaction find(ModelNode node, String path) {
        if (node instanceof Transaction && path.equals(((Transaction) node).getPath())) {
            return (Transaction) node;
        }
        for (ModelNode child : node.getChildren()) {
            Transaction found = find(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
