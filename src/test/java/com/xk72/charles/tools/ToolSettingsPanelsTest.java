/*
 * Drives the running desktop program through its Swing windows. The Tools menu opens a tool's
 * SettingsDialog, buttons are clicked and fields filled on the event dispatch thread, and the
 * effect is checked through the proxy or the saved configuration. One proxy, one local server and
 * one temp folder are started once for the class and shared by both tests, so state left by one
 * test, such as an enabled tool, carries over to the other. Dialogs and file choosers open
 * asynchronously, so helpers poll the window list with timeouts and sleep briefly to let Swing
 * settle.
 */
package com.xk72.charles.tools;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.xk72.charles.gui.GuiTestSupport.all;
import static com.xk72.charles.gui.GuiTestSupport.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Starts the desktop program and edits tools in their settings panels from the Tools menu, as a
 * user would. Needs a display.
 */
class ToolSettingsPanelsTest {
    /**
     * These are shared by both tests: set once in start and read by the tests and helpers.
     */
    private static Path dir;
    private static HttpServer server;
    private static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // On a headless machine every test in the class is skipped; stop may then run with server
        // still null, which it checks.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        dir = Files.createTempDirectory("toolpanels");
        server = ToolTestSupport.server(exchange -> {
            byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Starts the full program on the temp folder and returns the proxy port that the requests
        // below go through.
        proxyPort = GuiTestSupport.start(dir.toFile());
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop(0);
        }
        ToolTestSupport.stop();
    }

    @Test
    void aMappingAddedInTheMapRemotePanelAppliesToTheNextRequest() throws Exception {
        SettingsDialog dialog = open("Map Remote");
        // The first check box in the dialog is taken to be the tool's enable switch.
        onEdt(() -> first(dialog, JCheckBox.class).setSelected(true));
        // invokeLater is used so the test thread is not held while the form opened by Add is
        // showing; waitFor then finds that form.
        SwingUtilities.invokeLater(button(dialog, "Add")::doClick);
        SettingsDialog form = waitFor(SettingsDialog.SubSettingsDialog.class);
        // Indexes follow the form's component order: 0 gets the source host, and 4 and 5 get the
        // destination host and port.
        List<JTextField> fields = locationFields(form);
        onEdt(() -> {
            fields.get(0).setText("mapped.example");
            fields.get(4).setText("127.0.0.1");
            fields.get(5).setText(String.valueOf(server.getAddress().getPort()));
        });
        // The form's OK stores the mapping in the dialog, then the dialog's OK applies the
        // settings; the order matters.
        click(form, "OK");
        click(dialog, "OK");

        // The request names mapped.example, yet it is answered by the local server, whose body
        // echoes the path.
        HttpURLConnection connection = ToolTestSupport.open(proxyPort, "http://mapped.example/page");
        try (InputStream in = connection.getInputStream()) {
            assertEquals("served /page", new String(in.readAllBytes()));
        }
    }

    @Test
    void rewriteSetsExportedAndImportedComeBack() throws Exception {
        File file = dir.resolve("sets.xml").toFile();
        SettingsDialog dialog = open("Rewrite");
        onEdt(() -> first(dialog, JCheckBox.class).setSelected(true));
        // Add puts one set in the table, which row 0 then selects for export.
        click(dialog, "Add");
        JTable sets = first(dialog, JTable.class);
        onEdt(() -> sets.setRowSelectionInterval(0, 0));
        // Export acts on the selected set; choose answers the file chooser it opens with sets.xml.
        choose(button(dialog, "Export"), file);
        assertTrue(file.isFile());
        // Removing the only set empties the table, so the import below has to bring it back.
        click(dialog, "Remove");
        onEdt(() -> assertEquals(0, sets.getRowCount()));

        choose(button(dialog, "Import"), file);
        onEdt(() -> assertEquals(1, sets.getRowCount()));
        click(dialog, "OK");
        // The configuration is read after OK, showing the imported set was kept in settings and
        // not only shown in the table.
        RewriteConfiguration configuration = (RewriteConfiguration) CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig("Rewrite");
        assertEquals(1, configuration.getSets().size());
        assertEquals("Untitled Set", configuration.getSets().get(0).getName());
    }

    /**
     * Scans the menu bar on the EDT for the Tools menu and an item whose text starts with the tool
     * name; if several match, the last one found is used. The one-slot array lets the lambda hand
     * the item back.
     */
    private static SettingsDialog open(String tool) throws Exception {
        JMenuItem[] found = new JMenuItem[1];
        onEdt(() -> {
            for (int i = 0; i < CharlesFrame.getInstance().getJMenuBar().getMenuCount(); i++) {
                if (CharlesFrame.getInstance().getJMenuBar().getMenu(i) instanceof ToolsMenu) {
                    for (Component item : CharlesFrame.getInstance().getJMenuBar().getMenu(i).getMenuComponents()) {
                        if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith(tool)) {
                            found[0] = (JMenuItem) item;
                        }
                    }
                }
            }
        });
        assertNotNull(found[0], tool);
        SwingUtilities.invokeLater(found[0]::doClick);
        return waitFor(SettingsDialog.class);
    }

    /**
     * Clicks the button without waiting, then polls every 100 ms for up to 10 s for a showing
     * window that holds a JFileChooser, and selects and approves the file there. The 500 ms sleep
     * gives the import or export time to run before the caller checks.
     */
    private static void choose(AbstractButton button, File file) throws Exception {
        SwingUtilities.invokeLater(button::doClick);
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

    /**
     * Matches the exact class, not subclasses, so waitFor(SettingsDialog.class) does not return a
     * SubSettingsDialog; the 200 ms pause gives the window time to settle before use.
     */
    private static <T extends Window> T waitFor(Class<T> type) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                if (window.getClass() == type && window.isShowing()) {
                    Thread.sleep(200);
                    return type.cast(window);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened");
    }

    /**
     * doClick runs through invokeAndWait and returns once the click's handlers do; the 300 ms
     * pause then lets follow-up events run.
     */
    private static void click(Container container, String text) throws Exception {
        AbstractButton button = button(container, text);
        onEdt(button::doClick);
        Thread.sleep(300);
    }

    /**
     * Returns the first button whose text equals the given text exactly, in the order all lists
     * them; if none matches, the test fails.
     */
    private static AbstractButton button(Container container, String text) {
        for (AbstractButton button : all(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The text fields of location editors, leaving out the editable protocol boxes.
     */
    private static List<JTextField> locationFields(Container container) {
        List<JTextField> fields = new ArrayList<>();
        for (JTextField field : all(container, JTextField.class)) {
            if (SwingUtilities.getAncestorOfClass(JComboBox.class, field) == null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * invokeAndWait rethrows a failure inside the runnable as an InvocationTargetException, so
     * assertions run here fail the test; it must not be called from the EDT itself.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }
}
