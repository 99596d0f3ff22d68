/*
 * Builds a Firefox folder with two profiles listed in profiles.ini, only one of which holds the
 * add-on file. It writes a config file with the proxy port and the Firefox start-up option set,
 * then runs Main.main headless against that file. The test reads the charles_port file after
 * start, disables the setting and changes the port, re-enables it, and then stops the context. The
 * finally block stops the proxy manager if it is still running, so a failed assertion does not
 * leave it listening.
 */
package com.xk72.charles.mozilla;

import com.renleto.util.ConfigurationFiles;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.ProxyIntegration;
import com.xk72.charles.config.CharlesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program headless with the Firefox proxy option on and a Firefox folder under a
 * temporary home: the proxy port is written into the profile that has the add-on, a port change
 * leaves it off once turned off, and stopping the program (as quitting does) removes it again.
 */
class MozillaProxySettingsTest {

    @Test
    void startWritesPortFileAndExitRemovesIt(@TempDir File dir) throws Exception {
        int proxyPort;
        // Binding to port 0 and closing the socket gives a port that was free a moment ago; the
        // proxy binds it later.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        File home = new File(dir, "home");
        File firefox = new File(home, ".mozilla/firefox");
        File withAddon = new File(firefox, "abcd1234.default");
        File withoutAddon = new File(firefox, "efgh5678.work");
        new File(withAddon, "extensions").mkdirs();
        new File(withoutAddon, "extensions").mkdirs();
        // Only this profile gets the add-on's xpi file, which is what tells the two profiles
        // apart.
        Files.createFile(new File(withAddon, "extensions/{3e9a3920-1b27-11da-8cd6-0800200c9a66}.xpi").toPath());
        // Profile0 is relative to the firefox folder and Profile1 is an absolute path with
        // IsRelative=0, so both path forms are read.
        Files.write(new File(firefox, "profiles.ini").toPath(), ("[Profile0]\nName=default\nIsRelative=1\nPath=abcd1234.default\n\n"
                + "[Profile1]\nName=work\nIsRelative=0\nPath=" + withoutAddon.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        // user.home points at the temporary home before the program starts, so the Firefox folder
        // is found there.
        System.setProperty("user.home", home.getPath());

        CharlesConfiguration configuration = new CharlesConfiguration();
        configuration.init();
        configuration.getProxyConfiguration().setPort(proxyPort);
        configuration.getProxyConfiguration().getMozillaFirefoxConfiguration().setEnableAtStartup(true);
        configuration.getStartupConfiguration().setCheckUpdates(false);
        File configFile = new File(dir, "test.config");
        ConfigurationFiles.writeToFile(configFile, configuration);
        File data = new File(dir, "data");
        data.mkdirs();
        System.setProperty("charles.data", data.getPath());

        Main.main(new String[] { "-headless", "-config", configFile.getPath() });
        try {
            File portFile = new File(withAddon, "charles_port");
            assertTrue(MozillaProxySettings.isEnabled());
            List<String> lines = Files.readAllLines(portFile.toPath());
            // The first line holds the port and then -1, for example 8888 -1 for port 8888.
            assertEquals(proxyPort + " -1", lines.get(0));
            assertFalse(new File(withoutAddon, "charles_port").exists(), "a profile without the add-on was written");

            // Turned off from the Proxy menu, Firefox stays off when the proxy port changes.
            MozillaProxySettings.disable();
            try (ServerSocket free = new ServerSocket(0)) {
                proxyPort = free.getLocalPort();
            }
            CharlesContext.getInstance().getConfiguration().getProxyConfiguration().setPort(proxyPort);
            // After disable, setting a new port must not recreate the file.
            assertFalse(portFile.exists(), "a port change turned the Firefox proxy back on");
            // Turning the proxy on again writes the new port.
            ProxyIntegration.enableFirefoxProxy(true);
            assertEquals(proxyPort + " -1", Files.readAllLines(portFile.toPath()).get(0));

            // Stopping the context, as quitting does, must delete the file and clear the enabled
            // flag.
            CharlesContext.getInstance().stop();

            assertFalse(portFile.exists(), "the port file was left after exit");
            assertFalse(MozillaProxySettings.isEnabled());
        } finally {
            if (CharlesContext.getInstance().getProxyManager().isRunning()) {
                CharlesContext.getInstance().getProxyManager().stop();
            }
        }
    }
}
