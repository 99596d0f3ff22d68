/*
 * Starts the whole application headless from a written config that turns on the Windows proxy at
 * startup, then reads the system proxy state back through Win32ProxySettingsImpl and
 * Win32WinHttpProxySettingsImpl. start() first flags the native library as loaded and seeds an
 * earlier proxy on the default connection and on "VPN", so the test can check that stopping brings
 * those back. Both tests share the single running instance that start() creates, and the proxy
 * test stops its context. stop() therefore stops the proxy manager only if it is still running.
 */
package com.xk72.charles.win32;

import com.renleto.util.ConfigurationFiles;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.SessionFileHandler;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.model.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the Windows integration through the stand-in of the charles_win32 library: the program
 * started headless with the Windows proxy option on sets its proxy on the connections and WinHTTP,
 * and stopping it puts the previous proxy back. Also opens a file the way Windows' DDE does.
 */
class Win32ProxyManagerTest {

    /**
     * Static, so one temporary folder holds the config, data folder and HAR file for every test in
     * the class.
     */
    @TempDir
    static File dir;

    /**
     * Set once in start() and used both as the configured proxy port and to build the expected
     * proxy string.
     */
    static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // The native library loads only on Windows; the stand-in takes its place here.
        Field loaded = Win32Libraries.class.getDeclaredField("win32Loaded");
        // The field is static, so setBoolean takes a null target, and setAccessible lets the test
        // write it from outside the class.
        loaded.setAccessible(true);
        loaded.setBoolean(null, true);

        // The earlier setting is a plain proxy on a fixed server. Exit must restore this on both
        // connections, where null names the default one.
        Win32ProxySettings previous = new Win32ProxySettings();
        previous.setFlags(Win32ProxySettings.PROXY_TYPE_PROXY);
        previous.setProxyServer("proxy.corp.example:3128");
        Win32ProxySettingsImpl.setWin32Proxy(null, previous);
        Win32ProxySettingsImpl.setWin32Proxy("VPN", previous);

        // Binding to port 0 makes the OS pick a free port, which is read and then released for the
        // proxy to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        configuration.getProxyConfiguration().setPort(proxyPort);
        // This switch is what makes Win32ProxyManager.isEnabled() true once Main has started.
        configuration.getProxyConfiguration().getWindowsConfiguration().setEnableAtStartup(true);
        configuration.getStartupConfiguration().setCheckUpdates(false);
        File configFile = new File(dir, "test.config");
        ConfigurationFiles.writeToFile(configFile, configuration);
        File data = new File(dir, "data");
        data.mkdirs();
        System.setProperty("charles.data", data.getPath());

        // Main.main returns once startup is done, so the tests below run against the live
        // instance.
        Main.main(new String[] { "-headless", "-config", configFile.getPath() });
    }

    @AfterAll
    static void stop() {
        if (CharlesContext.getInstance().getProxyManager().isRunning()) {
            CharlesContext.getInstance().getProxyManager().stop();
        }
    }

    @Test
    void startSetsSystemProxyAndExitRestoresIt() {
        String expected = "http=127.0.0.1:" + proxyPort + "; https=127.0.0.1:" + proxyPort;
        assertTrue(Win32ProxyManager.isEnabled());
        assertEquals(expected, Win32ProxySettingsImpl.getWin32Proxy(null).getProxyServer());
        assertEquals(expected, Win32ProxySettingsImpl.getWin32Proxy("VPN").getProxyServer());
        assertEquals(expected, Win32WinHttpProxySettingsImpl.getWin32Proxy().getProxyServer());

        // Stopping the context disables the Windows proxy and writes the saved settings back.
        CharlesContext.getInstance().stop();

        assertFalse(Win32ProxyManager.isEnabled());
        for (String connection : new String[] { null, "VPN" }) {
            Win32ProxySettings restored = Win32ProxySettingsImpl.getWin32Proxy(connection);
            assertEquals("proxy.corp.example:3128", restored.getProxyServer());
            assertEquals(Win32ProxySettings.PROXY_TYPE_PROXY, restored.getFlags());
        }
        Win32ProxySettings winHttp = Win32WinHttpProxySettingsImpl.getWin32Proxy();
        // WinHTTP was never seeded, so after restore it reads as a direct connection with no
        // server.
        assertEquals(Win32ProxySettings.PROXY_TYPE_DIRECT, winHttp.getFlags());
        assertEquals(null, winHttp.getProxyServer());
    }

    @Test
    void ddeExecuteOpensTheFile() throws Exception {
        File har = new File(dir, "opened.har");
        // A minimal HAR document with no entries, written as UTF-8, is enough for the file manager
        // to open a session.
        Files.write(har.toPath(), "{\"log\":{\"version\":\"1.2\",\"entries\":[]}}".getBytes(StandardCharsets.UTF_8));
        // Completed from the listener thread, so the test can wait for the asynchronous open with
        // a time limit.
        CompletableFuture<File> opened = new CompletableFuture<File>();
        CharlesContext.getInstance().getFileManager().addListener(new SessionFileHandler() {
            public void onSessionOpened(Session session) {
            }

            // The file reaches this callback when the opened file is bound to its session, so the
            // test uses it as the sign that the file was opened.
            public void onSessionSavedAs(Session session, File file) {
                opened.complete(file);
            }

            public void onSessionClosed(Session session) {
            }
        });

        // Hands the path over the way a DDE open command from the shell would.
        Win32DDEManager.execute(har.getPath());

        // get throws TimeoutException if no session is bound to the file within 10 seconds.
        assertEquals(har, opened.get(10, TimeUnit.SECONDS));
    }
}
