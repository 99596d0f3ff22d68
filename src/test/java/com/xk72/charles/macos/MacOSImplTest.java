/*
 * Copies a helper script into Resources under a temporary charles.home and seeds its state file
 * with a prior proxy setting. It then enables and disables proxies through MacOSIntegrations and
 * reads the state file after each step. charles.home is set before getInstance is called.
 */
package com.xk72.charles.macos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the macOS proxy integration through the stand-in of its helper executable, installed where
 * the program looks for it: enabling sets the proxy there, disabling writes the old settings back.
 */
class MacOSImplTest {

    @Test
    void enableSetsHelperProxyAndDisableRestoresIt(@TempDir File home) throws Exception {
        File helper = new File(home, "Resources/Charles Proxy Settings");
        helper.getParentFile().mkdirs();
        Files.copy(new File("stubs/macos/proxy-settings.sh").toPath(), helper.toPath());
        helper.setExecutable(true);
        File state = new File(helper.getPath() + ".state");
        // This prior line must come back unchanged after disableProxies.
        Files.write(state.toPath(), Arrays.asList("Wi-Fi http=proxy.corp.example:3128"));
        System.setProperty("charles.home", home.getPath());

        MacOSIntegration macOS = MacOSIntegrations.getInstance();
        macOS.enableProxies(18888, -1, Arrays.asList("localhost", "*.local"));

        assertTrue(macOS.isProxyEnabled());
        // The helper records the HTTP proxy on loopback with the given port, the SOCKS port -1 as
        // passed, and the bypass hosts joined with a space.
        assertEquals(Arrays.asList("Wi-Fi http=127.0.0.1:18888 socks=127.0.0.1:-1 bypass=localhost *.local"), Files.readAllLines(state.toPath()));

        macOS.disableProxies();

        assertFalse(macOS.isProxyEnabled());
        assertEquals(Arrays.asList("Wi-Fi http=proxy.corp.example:3128"), Files.readAllLines(state.toPath()));
    }
}
