/*
 * Starts a GistServer and a page server and points the gist settings at the GistServer as an
 * enterprise URL. It fetches two pages through the proxy to record them. Publish Gist is then run
 * twice on those transactions: once with no token, answering the anonymous prompt, and once after
 * a token is saved. Each time the confirmation dialog and the stored gists are checked. Dialog
 * waits and button presses keep the steps in step with the Swing thread.
 */
package com.xk72.charles.publish;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GistServer;
import standin.StandInGuiSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Publishes two recorded transactions with Publish Gist to the gist stand-in named by the
 * enterprise URL setting, first anonymously and then with a saved token, and expects the gist's
 * address in the dialog and both transactions in the stored gist.
 */
class GistPublisherTest {

    @Test
    void publishShowsTheGistAddressAnonymouslyAndWithToken(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        GistServer gists = GistServer.start(0);
        HttpServer pages = StandInGuiSupport.pages();
        try {
            CharlesConfiguration configuration = GuiTestSupport.configuration();
            GistIntegrationConfiguration gistSettings = configuration.getGistIntegrationConfiguration();
            // Enterprise mode with the server's base URL sends publishing to the local GistServer.
            gistSettings.setEnterpriseGitHub(true);
            gistSettings.setEnterpriseURL(gists.getBaseUrl());
            gistSettings.setOpenGist(false);
            // The gist settings are changed before start so the running application begins with
            // them. The returned proxy port is used to fetch the pages that get recorded.
            int proxyPort = GuiTestSupport.start(dir, configuration);
            Transaction page = StandInGuiSupport.fetch(proxyPort, pages, "/page.html");
            Transaction style = StandInGuiSupport.fetch(proxyPort, pages, "/style.css");

            publish(page, style);
            StandInGuiSupport.waitForDialog("will be published anonymously");
            StandInGuiSupport.press("Publish Anonymously");
            String shown = StandInGuiSupport.waitForDialog("Gist published at");
            StandInGuiSupport.press("OK");
            // Exactly one gist exists after the first publish. Its html_url must appear in the
            // dialog text, and the missing owner field marks it as anonymous.
            assertEquals(1, gists.getGists().size());
            JsonObject anonymous = gists.getGists().values().iterator().next();
            assertTrue(shown.contains(anonymous.get("html_url").getAsString()), shown);
            assertFalse(anonymous.has("owner"));
            // The files JSON must hold both requests and the page body, so both selected
            // transactions were published with their content.
            String files = anonymous.get("files").toString();
            assertTrue(files.contains("GET /page.html") && files.contains("<center>Hi</center>") && files.contains("GET /style.css"), files);

            // The token is set on the configuration held by CharlesContext, the one the running
            // application reads.
            CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration().setAuthToken("token-1");
            publish(page, style);
            // No anonymous prompt is awaited this time; the published address is expected under
            // the base URL with a path starting /gist/user-.
            StandInGuiSupport.waitForDialog("Gist published at " + gists.getBaseUrl() + "/gist/user-");
            StandInGuiSupport.press("OK");
            assertEquals(2, gists.getGists().size());
        } finally {
            pages.stop(0);
            gists.stop();
            GuiTestSupport.stop();
        }
    }

    /**
     * Selection and the publish action run on the Swing thread through invokeLater, so this
     * returns at once and callers rely on waitForDialog for the outcome. The selected frame must
     * be a SessionFrame.
     */
    private static void publish(ModelNode... nodes) {
        CharlesFrame frame = CharlesFrame.getInstance();
        SwingUtilities.invokeLater(() -> {
            ((SessionFrame) frame.getSelectedFrame()).select(nodes);
            frame.getActionSwitchboard().publishAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Publish Gist"));
        });
    }
}
