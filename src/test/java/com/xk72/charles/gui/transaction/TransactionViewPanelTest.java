package com.xk72.charles.gui.transaction;

import static com.xk72.charles.gui.transaction.ViewerTestSupport.fetch;
import static com.xk72.charles.gui.GuiTestSupport.onEdt;
import static com.xk72.charles.gui.transaction.ViewerTestSupport.serve;
import static com.xk72.charles.gui.transaction.ViewerTestSupport.show;
import static com.xk72.charles.gui.transaction.ViewerTestSupport.view;
import static com.xk72.charles.gui.transaction.ViewerTestSupport.viewerTabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.net.Location;
import com.xk72.charles.model.Transaction;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transactions sent through the running program's proxy show in the viewers chosen by their
 * content, in the transaction view the session window uses. Needs a display.
 */
class TransactionViewPanelTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        if (!GraphicsEnvironment.isHeadless()) {
            ViewerTestSupport.start(dir, configuration -> { });
        }
    }

    @AfterAll
    static void stop() {
        ViewerTestSupport.stop();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Transaction get(String path, String contentType, byte[] body, String... headers) throws Exception {
        serve(path, contentType, body, headers);
        Transaction transaction = fetch(path, null, null);
        show(transaction);
        return transaction;
    }

    @Test
    void jsonBodyShowsTreeTextAndHex() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        get("/json", "application/json", bytes("{\"name\":\"Ann\",\"items\":[1,{\"ok\":true}]}"));
        assertTrue(viewerTabs("Response").containsAll(Arrays.asList("Headers", "Text", "Hex", "JSON", "JSON Text", "Raw")), viewerTabs("Response").toString());
        String tree = view("Response", "JSON", "ok");
        assertTrue(tree.contains("Ann") && tree.contains("Array") && tree.contains("true"), tree);
        assertTrue(view("Response", "JSON Text", "Ann").contains("\"items\""));
        assertTrue(view("Response", "Hex", "7b 22 6e 61").contains("7b 22 6e 61 6d 65"));
    }

    @Test
    void xmlBodyShowsTreeAndFormattedText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        get("/xml", "application/xml", bytes("<root><item id=\"1\">one</item></root>"));
        String tree = view("Response", "XML", "one");
        assertTrue(tree.contains("root") && tree.contains("Element") && tree.contains("Attribute"), tree);
        assertTrue(view("Response", "XML Text", "<item").matches("(?s)<root>\\s*\n\\s+<item id=\"1\">one</item>.*"));
    }

    @Test
    void htmlCssAndJavaScriptShowAsSourceAndFormatted() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        get("/html", "text/html", bytes("<html><body><h1>Hello</h1></body></html>"));
        assertTrue(view("Response", "HTML", "<h1>Hello</h1>").contains("<h1>Hello</h1>"));
        // the charset is named only in an unquoted meta tag, with no quote before its ">"
        get("/html-meta", "text/html", "<html><meta http-equiv=Content-Type content=text/html;charset=windows-1252><p>caf\u00e9</p></html>"
                .getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(view("Response", "HTML", "caf\u00e9").contains("<p>caf\u00e9</p>"));
        get("/css", "text/css", bytes("body{color:red;margin:0}"));
        assertTrue(view("Response", "CSS", "color").contains("body {\n  color: red;\n  margin: 0\n}"));
        get("/js", "application/javascript", bytes("function f(a){return a+1;}"));
        assertTrue(view("Response", "JavaScript", "return").contains("function f(a){\n  return a+1;\n}"));
    }

    @Test
    void imagesShowDecoded() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (String format : new String[] { "png", "bmp" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            get("/" + format, "image/" + format, out.toByteArray());
            // the panel is as wide as the image once it is decoded
            assertTrue(view("Response", "Image", "image 1").matches("(?s)image 1[2-9]\\d\n.*"), format);
        }
        // a 120x80 lossless WebP image
        get("/webp", "image/webp", java.util.Base64.getDecoder().decode("UklGRiIAAABXRUJQVlA4TBYAAAAvd8ATAAcQ/Y/+hwFICP/3SxH9T10B"));
        assertTrue(view("Response", "Image", "image 1").matches("(?s)image 1[2-9]\\d\n.*"), "webp");
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        ICOEncoder.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), ico);
        get("/ico", "image/x-icon", ico.toByteArray());
        assertTrue(view("Response", "Image", "image").startsWith("image "));
    }

    @Test
    void formAndMultipartRequestsShowTheirFields() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        show(fetch("/form", "application/x-www-form-urlencoded", bytes("name=Ann+Lee&city=Oslo")));
        assertTrue(view("Request", "Form", "Ann Lee").contains("city Oslo"));
        show(fetch("/upload", "multipart/form-data; boundary=XyZ", bytes("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--XyZ--\r\n")));
        String parts = view("Request", "Multipart", "a.txt");
        assertTrue(parts.contains("title Hello") && parts.contains("text/plain"), parts);
    }

    @Test
    void cookiesQueryStringAndAuthorizationShowAsTables() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        serve("/cookie", "text/plain", bytes("set"), "Set-Cookie", "session=abc; Path=/");
        show(fetch("/cookie?a=1&b=two%20words", null, null, "Cookie", "old=1; other=two",
                "Authorization", "Basic " + Base64.getEncoder().encodeToString(bytes("user:secret"))));
        assertTrue(view("Request", "Cookies", "other").contains("other two"));
        assertTrue(view("Request", "Query String", "words").contains("b two words"));
        assertTrue(view("Request", "Authentication", "secret").contains("user"));
        assertTrue(view("Response", "Set Cookie", "session").contains("abc"));
    }

    @Test
    void gzipBodyShowsCompressedBytesAndDecodedText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(bytes("{\"zipped\":true}"));
        }
        get("/gzip", "application/json", zipped.toByteArray(), "Content-Encoding", "gzip");
        assertTrue(view("Response", "Compressed", "1f 8b").startsWith("00000000  1f 8b 08"));
        String raw = view("Response", "Raw", "zipped");
        assertTrue(raw.startsWith("HTTP/1.1 200 OK") && raw.contains("{\"zipped\":true}"), raw);
    }

    @Test
    void jsonRpcShowsMethodParametersAndResult() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        serve("/rpc", "application/json", bytes("{\"jsonrpc\":\"2.0\",\"result\":3,\"id\":1}"));
        show(fetch("/rpc", "application/json", bytes("{\"jsonrpc\":\"2.0\",\"method\":\"sum\",\"params\":[1,2],\"id\":1}")));
        String rpc = view("Request", "JSON-RPC", "Result");
        assertTrue(rpc.contains("sum Method") && rpc.contains("Parameters Array") && rpc.contains("[1] Integer 2") && rpc.contains("Result Integer 3"), rpc);
    }

    @Test
    void viewResponseAsForcesTheViewers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Transaction transaction = get("/plain", "text/plain", bytes("<a><b>x</b></a>"));
        assertFalse(viewerTabs("Response").contains("XML"));
        onEdt(() -> {
            JMenu menu = (JMenu) ViewAsTypeMenu.createResponseViewMenu(() -> transaction);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if ("XML".equals(item.getText())) {
                    item.doClick();
                }
            }
            return null;
        });
        assertTrue(view("Response", "XML", "b").contains("x"));
    }

    @Test
    void viewerMappingShowsALocationAsTheMappedType() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        serve("/mapped", "text/plain", bytes("{\"mapped\":1}"));
        TransactionViewerContentTypeManager.ViewerContentTypeMapping mapping = new TransactionViewerContentTypeManager.ViewerContentTypeMapping();
        mapping.setLocation(new Location("http", "127.0.0.1", (String) null, "/mapped", null));
        mapping.setResponseType(new TransactionViewerContentTypeManager.ViewerContentTypeConfig(ViewerContentType.JSON, null, false, null));
        onEdt(() -> {
            // the options part of the form the Viewer Mappings item opens, built before it shows
            new ContentTypeOptions();
            TransactionViewerContentTypeManager.getMappingConfiguration().getMappings().add(mapping);
            TransactionViewerContentTypeManager.getMappingConfiguration().setToolEnabled(true);
            return null;
        });
        show(fetch("/mapped", null, null));
        assertTrue(view("Response", "JSON", "mapped").contains("Integer"));
    }

    @Test
    void layoutFollowsTheUserInterfaceSettings() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        get("/layout", "text/plain", bytes("layout"));
        UserInterfaceConfiguration ui = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        try {
            onEdt(() -> {
                ui.setCombineHeadersAndBody(true);
                return null;
            });
            List<String> combined = viewerTabs("Response");
            assertEquals("Headers", combined.get(0), combined.toString());
            onEdt(() -> {
                ui.setCombineRequestAndResponse(true);
                return null;
            });
            assertEquals(-1, (int) onEdt(() -> ViewerTestSupport.frame.tabbedPane.indexOfTab("Response")));
            assertTrue(viewerTabs("Contents").containsAll(Arrays.asList("Headers", "Text")));
        } finally {
            onEdt(() -> {
                ui.setCombineRequestAndResponse(false);
                ui.setCombineHeadersAndBody(false);
                return null;
            });
        }
        assertTrue(viewerTabs("Response").contains("Text"));
    }

    @Test
    void overviewShowsTimesAndDuration() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        get("/overview", "text/plain", bytes("overview"));
        String overview = onEdt(() -> ViewerTestSupport.text(ViewerTestSupport.selectFrameTab("Overview")));
        assertTrue(overview.matches("(?s).*Timing \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d - \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d .*"), overview);
        assertTrue(overview.matches("(?s).*Duration \\d{1,5} ms .*"), overview);
    }
}
