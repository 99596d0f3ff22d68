/*
 * Checks the program's update lookup over HTTPS against a local UpdateServer, reached through a
 * hosts file that sends the update host name to 127.0.0.3. The first server reports 9.9.9, so the
 * check at start shows a release prompt. That server is then stopped, and a second one reporting
 * 1.0 answers the Help menu check, which says the version is current. Before each check, that
 * server's client SSL context becomes the default HTTPS socket factory, so HTTPS connections made
 * through the default factory use it.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGuiSupport;
import standin.UpdateServer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The update check against the update stand-in (www.vendor.example sent to 127.0.0.3 by a hosts
 * file): at start, with checking switched on, a stand-in answering 9.9.9 gets a "new version"
 * prompt; Help > Check for Updates with a stand-in answering the program's own version 1.0 says
 * it is the latest.
 */
class UpdateCheckerTest {
    static {
        // Runs once when the class loads, so the hosts entry is in place before any lookup of the
        // update host name.
        StandInGuiSupport.useHostsFile("127.0.0.3 " + UpdateServer.HOST_NAME);
    }

    @Test
    void startupAndHelpMenuChecksTellWhetherANewerVersionExists(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        UpdateServer newer;
        try {
            newer = UpdateServer.start("9.9.9", "127.0.0.3");
        } catch (BindException e) {
            // When port 443 can't be bound, the assumption skips the test instead of failing it,
            // and the return keeps newer definitely assigned for the code below.
            assumeTrue(false, "port 443 can't be had: " + e.getMessage());
            return;
        }
        // Null until the second server starts, so the finally block stops it only if it was
        // created.
        UpdateServer same = null;
        try {
            // Set before the program starts, so the check at start goes through this server's
            // client context.
            HttpsURLConnection.setDefaultSSLSocketFactory(newer.clientContext().getSocketFactory());
            CharlesConfiguration configuration = GuiTestSupport.configuration();
            // configuration() switched the check off, so it is turned on again here; starting the
            // program then runs the check that shows the 9.9.9 prompt.
            configuration.getStartupConfiguration().setCheckUpdates(true);
            GuiTestSupport.start(dir, configuration);

            StandInGuiSupport.waitForDialog("Charles v9.9.9 has been released");
            StandInGuiSupport.press("Not Yet");
            // The check at start asks for /latest-auto.do, the menu check below asks for
            // /latest.do, and v=1.0 carries the program's own version; the query text doubles as
            // the failure message.
            assertTrue(newer.getLastQuery().startsWith("/latest-auto.do v=1.0&"), newer.getLastQuery());
            // The check at start records when it ran in the live startup settings, so that value
            // is no longer null.
            assertNotNull(CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getLastCheckUpdates());
            // Stopped here to free port 443 for the second server; the finally block stops it
            // again as well.
            newer.stop();

            // This server answers 1.0, the program's own version, so the menu check finds nothing
            // newer; the default factory is switched to its context too.
            same = UpdateServer.start("1.0", "127.0.0.3");
            HttpsURLConnection.setDefaultSSLSocketFactory(same.clientContext().getSocketFactory());
            AtomicReference<JMenuItem> item = new AtomicReference<>();
            // Menus are read on the event thread; the AtomicReference carries the found item out
            // of the lambda, where a plain local could not be assigned.
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar menuBar = CharlesFrame.getInstance().getJMenuBar();
                for (int i = 0; i < menuBar.getMenuCount(); i++) {
                    JMenu menu = menuBar.getMenu(i);
                    // getMenu gives null for a bar entry that is not a JMenu, and getItem gives
                    // null for separators, hence both null checks.
                    for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
                        if (menu.getItem(j) != null && "Check for Updates".equals(menu.getItem(j).getText())) {
                            item.set(menu.getItem(j));
                        }
                    }
                }
            });
            assertNotNull(item.get(), "no Check for Updates menu item");
            // invokeLater rather than invokeAndWait, because the click may block in the dialog it
            // shows while the test thread must stay free to wait for that dialog and press OK.
            SwingUtilities.invokeLater(item.get()::doClick);
            StandInGuiSupport.waitForDialog("You have the latest version");
            StandInGuiSupport.press("OK");
            assertTrue(same.getLastQuery().startsWith("/latest.do v=1.0&"), same.getLastQuery());
        } finally {
            // Runs on every exit; newer may already have been stopped above.
            newer.stop();
            if (same != null) {
                same.stop();
            }
            GuiTestSupport.stop();
        }
    }
}
