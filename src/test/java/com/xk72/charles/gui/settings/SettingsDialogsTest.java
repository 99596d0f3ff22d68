/*
 * Shares one running program across all its tests. start creates a temporary directory and a
 * loopback HTTP server that answers "ok", then starts the program on that directory; stop shuts
 * down the server and the proxy. Each test opens a dialog by running the Action the menu uses,
 * finds fields and buttons by type or label, and presses them. Helpers do the Swing work on the
 * EDT and wait on the test thread, pausing after clicks so handlers can finish. No order is
 * declared and tests change shared settings such as port, profiles, ignore hosts and throttling,
 * so each test reads current values instead of assuming defaults.
 */
package com.xk72.charles.gui.settings;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.xk72.charles.gui.GuiTestSupport.all;
import static com.xk72.charles.gui.GuiTestSupport.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Starts the desktop program and drives its settings dialogs, profiles and settings import/export
 * from the menus as a user would. Needs a display.
 */
class SettingsDialogsTest {
    /**
     * Created with Files.createTempDirectory because the program is started on it and keeps
     * test.config there.
     */
    private static Path dir;
    private static File configFile;
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Skips the class on a headless JVM before anything is started.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        dir = Files.createTempDirectory("settings");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The configuration file that tests read back to check that settings reached disk.
        configFile = dir.resolve("test.config").toFile();
        GuiTestSupport.start(dir.toFile());
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop(0);
        }
        // Guards against a skipped or failed start, when the context or its proxy manager may be
        // absent.
        if (CharlesContext.getInstance() != null && CharlesContext.getInstance().getProxyManager() != null) {
            CharlesContext.getInstance().getProxyManager().stop();
        }
    }

    @Test
    void proxySettingsOkMovesTheProxyAndCancelLeavesIt() throws Exception {
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        // The port is read before any dialog opens, and freePort supplies one that was unused a
        // moment ago.
        int oldPort = configuration.getProxyConfiguration().getPort();
        int newPort = freePort();

        SettingsDialog dialog = open(CharlesFrame.getInstance().proxySettingsAction, SettingsDialog.class);
        JTextField port = first(dialog, JTextField.class);
        // The dialog is expected to open showing the current port in its first text field.
        onEdt(() -> assertEquals(String.valueOf(oldPort), port.getText()));
        // A different value is typed and then cancelled, and the configured port must not change.
        onEdt(() -> port.setText(String.valueOf(newPort + 1)));
        click(dialog, "Cancel");
        assertEquals(oldPort, configuration.getProxyConfiguration().getPort());

        dialog = open(CharlesFrame.getInstance().proxySettingsAction, SettingsDialog.class);
        JTextField port2 = first(dialog, JTextField.class);
        onEdt(() -> port2.setText(String.valueOf(newPort)));
        // OK must apply the port, write it to the configuration file, and move the listener. The
        // new port accepts connections, the old one refuses them, and a request sent through the
        // new port reaches the server.
        click(dialog, "OK");
        assertEquals(newPort, configuration.getProxyConfiguration().getPort());
        assertTrue(Files.readString(configFile.toPath()).contains("<port>" + newPort + "</port>"));
        assertTrue(listening(newPort), "the proxy did not move to the new port");
        assertFalse(listening(oldPort));
        assertEquals("ok", get(newPort, "http://127.0.0.1:" + server.getAddress().getPort() + "/moved"));
    }

    @Test
    void recordingExcludeListStopsAHostBeingRecorded() throws Exception {
        SettingsDialog dialog = open(CharlesFrame.getInstance().recordingSettingsAction, SettingsDialog.class);
        JTabbedPane tabs = first(dialog, JTabbedPane.class);
        // Tab index 2 is taken as the exclude list.
        onEdt(() -> tabs.setSelectedIndex(2));
        AbstractButton add = button(dialog, "Add");
        // Posted with invokeLater so the test thread is not held while the nested host dialog is
        // open.
        SwingUtilities.invokeLater(add::doClick);
        SettingsDialog row = waitFor(SettingsDialog.SubSettingsDialog.class);
        // hostField skips text fields inside combo boxes, because an editable combo contains its
        // own text field.
        onEdt(() -> hostField(row).setText("localhost"));
        click(row, "OK");
        // The new row's first column is expected to hold Boolean.TRUE, meaning the entry is
        // enabled.
        onEdt(() -> assertEquals(Boolean.TRUE, first(dialog, JTable.class).getValueAt(0, 0)));
        click(dialog, "OK");
        assertEquals(1, CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts().getLocationPatterns().size());

        int port = CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getPort();
        get(port, "http://localhost:" + server.getAddress().getPort() + "/excluded");
        get(port, "http://127.0.0.1:" + server.getAddress().getPort() + "/kept");
        assertNotNull(recorded("/kept"));
        // recorded polls for 3 s before returning null, so proving absence costs that delay.
        assertNull(recorded("/excluded"));
    }

    @Test
    void aProfileCreatedChangedAndRestoredBringsTheOldValuesBack() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        CharlesConfiguration configuration = ctx.getConfiguration();
        int oldPort = configuration.getProxyConfiguration().getPort();

        // Add creates a profile named "Untitled" that holds the settings current at that moment.
        ProfilesDialog dialog = open(menuItem("Profiles").getAction(), ProfilesDialog.class);
        JTable table = first(dialog, JTable.class);
        click(dialog, "Add");
        assertTrue(ctx.getProfiles().contains("Untitled"));

        int newPort = freePort();
        // The port is changed and saved after "Untitled" was created. Ticking its column 0 then
        // switches to it, which brings back the old port, and the proxy must listen there again.
        configuration.getProxyConfiguration().setPort(newPort);
        ctx.saveConfig();
        onEdt(() -> table.getModel().setValueAt(Boolean.TRUE, ctx.getProfiles().indexOf("Untitled"), 0));
        assertEquals("Untitled", ctx.getCurrentProfile());
        assertEquals(oldPort, configuration.getProxyConfiguration().getPort());
        assertTrue(listening(oldPort), "the proxy did not follow the restored profile");

        // Switching to model row 0 restores the new port, so row 0 is expected to be the profile
        // that was current when the port changed.
        onEdt(() -> table.getModel().setValueAt(Boolean.TRUE, 0, 0));
        assertEquals(newPort, ctx.getConfiguration().getProxyConfiguration().getPort());
        // Column 1 holds the profile name, and editing it renames the profile.
        onEdt(() -> table.getModel().setValueAt("Work", ctx.getProfiles().indexOf("Untitled"), 1));
        assertTrue(ctx.getProfiles().contains("Work"));

        onEdt(() -> {
            // indexOf gives a model row. It is converted to a view row because the table sorts by
            // name, as the next test checks.
            int row = table.convertRowIndexToView(ctx.getProfiles().indexOf("Work"));
            table.setRowSelectionInterval(row, row);
        });
        // Remove asks for confirmation; waitFor matches the exact class JDialog, not its
        // subclasses.
        SwingUtilities.invokeLater(button(dialog, "Remove")::doClick);
        click(waitFor(javax.swing.JDialog.class), "OK");
        assertFalse(ctx.getProfiles().contains("Work"));
        onEdt(dialog::dispose);
    }

    @Test
    void removingTheFirstProfileInNameOrderRemovesThatProfileOnly() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        // Profiles are created directly. "Alpha" is added last but sorts first, so removing view
        // row 0 must map to Alpha in the model.
        ctx.createProfile("Travel");
        ctx.createProfile("Alpha");

        ProfilesDialog dialog = open(menuItem("Profiles").getAction(), ProfilesDialog.class);
        JTable table = first(dialog, JTable.class);
        onEdt(() -> {
            int row = table.convertRowIndexToView(ctx.getProfiles().indexOf("Alpha"));
            assertEquals(0, row, "Alpha does not come first in name order");
            table.setRowSelectionInterval(row, row);
        });
        SwingUtilities.invokeLater(button(dialog, "Remove")::doClick);
        click(waitFor(javax.swing.JDialog.class), "OK");
        assertFalse(ctx.getProfiles().contains("Alpha"));
        // Only default and Travel are checked, because earlier tests may leave other profiles
        // behind.
        assertTrue(ctx.getProfiles().containsAll(List.of("default", "Travel")));
        onEdt(dialog::dispose);
    }

    @Test
    void settingsExportedAndImportedRoundTrip() throws Exception {
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        // 321 is exported and then overwritten with 5, so reading 321 after the import shows it
        // came from the file.
        configuration.getRecordingConfiguration().setMaxTransactions(321);
        File file = dir.resolve("exported.xml").toFile();

        ImportExportDialog dialog = open(menuItem("Import/Export").getAction(), ImportExportDialog.class);
        // Tab 1 is taken as the export tab; the import dialog is used on the tab it opens with.
        onEdt(() -> first(dialog, JTabbedPane.class).setSelectedIndex(1));
        choose(dialog, "Export", file);
        assertTrue(file.isFile());

        configuration.getRecordingConfiguration().setMaxTransactions(5);
        ImportExportDialog again = open(menuItem("Import/Export").getAction(), ImportExportDialog.class);
        choose(again, "Choose File", file);
        click(again, "Import");
        assertEquals(321, CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getMaxTransactions());
    }

    @Test
    void aPanelsSettingsExportedThenImportedComeBack() throws Exception {
        File file = dir.resolve("access.xml").toFile();
        SettingsDialog dialog = open(CharlesFrame.getInstance().accessControlSettingsAction, SettingsDialog.class);
        // The first check box is taken as the access-control warn option.
        JCheckBox warn = first(dialog, JCheckBox.class);
        boolean stored = warn.isSelected();
        onEdt(() -> warn.setSelected(!stored));
        // Exports the unsaved, flipped state and then cancels, so the file differs from the stored
        // setting. The reopened dialog changes only when Import loads the file.
        choose(dialog, "Export", file);
        click(dialog, "Cancel");

        SettingsDialog again = open(CharlesFrame.getInstance().accessControlSettingsAction, SettingsDialog.class);
        JCheckBox warn2 = first(again, JCheckBox.class);
        choose(again, "Import", file);
        onEdt(() -> assertEquals(!stored, warn2.isSelected()));
        click(again, "OK");
        assertEquals(!stored, CharlesContext.getInstance().getConfiguration().getAccessControlConfiguration().isWarn());
    }

    @Test
    void externalProxiesSwitchOnWithAnEmptyBypassList() throws Exception {
        SettingsDialog dialog = open(CharlesFrame.getInstance().externalProxySettingsAction, SettingsDialog.class);
        // Enables external proxies with the bypass list left empty. OK is posted and the test
        // waits a fixed second; if the dialog is still showing, the settings were rejected.
        onEdt(() -> first(dialog, JCheckBox.class).setSelected(true));
        SwingUtilities.invokeLater(button(dialog, "OK")::doClick);
        Thread.sleep(1000);
        assertFalse(dialog.isShowing(), "the settings were not saved");
        assertTrue(CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration().isEnabled());
        // Switches external proxies off again so the setting does not stay enabled for later
        // tests.
        CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration().setEnabled(false);
    }

    @Test
    void throttleSettingsKeepANewPresetAndOkStartsThrottling() throws Exception {
        SettingsDialog dialog = open(menuItem("Throttle Settings").getAction(), SettingsDialog.class);
        // The first check box is taken as enabling throttling and the first text field as download
        // bandwidth, set to 12.
        onEdt(() -> first(dialog, JCheckBox.class).setSelected(true));
        onEdt(() -> first(dialog, JTextField.class).setText("12"));
        // Add Preset asks for the preset's name in a separate JDialog.
        SwingUtilities.invokeLater(button(dialog, "Add Preset")::doClick);
        javax.swing.JDialog name = waitFor(javax.swing.JDialog.class);
        onEdt(() -> first(name, JTextField.class).setText("Slow link"));
        click(name, "OK");
        click(dialog, "OK");

        ThrottlingConfiguration configuration = CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration();
        assertTrue(CharlesContext.getInstance().getProxyManager().isThrottling());
        assertEquals(12, configuration.getGlobalThrottleSetting().getBandwidthDown());
        // The new preset is expected at index 0 of the custom presets and in the saved
        // configuration file.
        assertEquals("Slow link", configuration.getCustomPresets().get(0).getName());
        assertTrue(Files.readString(configFile.toPath()).contains("Slow link"));
    }

    /**
     * Scans the items of every top-level menu without descending into submenus; when several
     * labels start with the text, the last one found wins. Separators and other non-item
     * components are skipped.
     */
    private static JMenuItem menuItem(String text) throws Exception {
        JMenuItem[] found = new JMenuItem[1];
        onEdt(() -> {
            for (int i = 0; i < CharlesFrame.getInstance().getJMenuBar().getMenuCount(); i++) {
                for (Component item : CharlesFrame.getInstance().getJMenuBar().getMenu(i).getMenuComponents()) {
                    if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith(text)) {
                        found[0] = (JMenuItem) item;
                    }
                }
            }
        });
        assertNotNull(found[0], text);
        return found[0];
    }

    /**
     * Presses the button that opens a file chooser, picks the file and approves it.
     */
    private static void choose(Container container, String buttonText, File file) throws Exception {
        AbstractButton button = button(container, buttonText);
        SwingUtilities.invokeLater(button::doClick);
        // Polls every showing window for up to 10 s for a JFileChooser, sets the file and approves
        // it on the EDT, then pauses 500 ms so the dialog can act on the file.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                List<JFileChooser> choosers = window.isShowing() ? all(window, JFileChooser.class) : List.of();
                if (!choosers.isEmpty()) {
                    onEdt(() -> {
                        choosers.get(0).setSelectedFile(file);
                        choosers.get(0).approveSelection();
                    });
                    Thread.sleep(500);
                    return;
                }
            }
        }
        throw new AssertionError("no file chooser opened");
    }

    private static <T extends Window> T open(javax.swing.Action action, Class<T> type) throws Exception {
        // The action is posted so the test thread stays free while the dialog shows; a null event
        // is passed.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        return waitFor(type);
    }

    private static <T extends Window> T waitFor(Class<T> type) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                // Matches the exact class only, and pauses 200 ms after the window shows before
                // the test uses it.
                if (window.getClass() == type && window.isShowing()) {
                    Thread.sleep(200);
                    return type.cast(window);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened");
    }

    private static void click(Container container, String text) throws Exception {
        AbstractButton button = button(container, text);
        // onEdt waits for doClick and its listeners to run; the 300 ms pause then lets follow-up
        // work settle.
        onEdt(button::doClick);
        Thread.sleep(300);
    }

    /**
     * Returns the first button in the container's tree whose label equals the text exactly, or
     * fails the test.
     */
    private static AbstractButton button(Container container, String text) throws Exception {
        for (AbstractButton button : all(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static JTextField hostField(Container container) {
        for (JTextField field : all(container, JTextField.class)) {
            if (SwingUtilities.getAncestorOfClass(JComboBox.class, field) == null) {
                return field;
            }
        }
        throw new AssertionError("no host field");
    }

    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    private static int freePort() throws Exception {
        // The operating system picks an unused port; the socket closes before returning, so the
        // port is only free as of that moment.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        // A connection succeeds only if something listens on the port, and any failure counts as
        // not listening.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String get(int proxyPort, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        try (InputStream in = connection.getInputStream()) {
            // The body is decoded with the platform default charset, which is enough for the
            // server's "ok".
            return new String(in.readAllBytes());
        }
    }

    private static Transaction recorded(String path) throws Exception {
        // Polls the recording session every 50 ms for up to 3 s before giving up with null.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Transaction transaction = GuiTestSupport.findTransaction(CharlesContext.getInstance().getProxyManager().getRecordingSession(), path);
            if (transaction != null) {
                return transaction;
            }
        }
        return null;
    }

}
