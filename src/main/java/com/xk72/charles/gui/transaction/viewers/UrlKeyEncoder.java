/*
 * Pairs a labeled combo box of viewer content types with a ContentTypeOptions editor and converts
 * between their state and a ViewerContentTypeConfig. The combo's blank first entry means no type:
 * getConfig returns null for it, and setConfig selects it for a null config. Static helpers decode
 * by first rewriting %uXXXX escapes into percent-encoded bytes of the chosen charset, then handing
 * the result to URLDecoder. The encoders turn the plus signs URLEncoder emits for spaces into %20.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.renleto.util.Strings;

import java.awt.LayoutManager;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UrlKeyEncoder {
    JComboBox typeCombo;
    ContentTypeOptions messageTypeEditor;
    private String label;

    public UrlKeyEncoder(String label) {
        messageTypeEditor = new ContentTypeOptions();
        this.label = label;
        // One slot larger than the enum so index 0 can hold null; with three enum values the array
        // has four entries and the copy fills indexes 1 to 3.
        TransactionViewer.ViewerContentType[] values = new TransactionViewer.ViewerContentType[1+TransactionViewer.ViewerContentType.values().length];
        values[0] = null;
        System.arraycopy(TransactionViewer.ViewerContentType.values(), 0, values, 1, values.length-1);
        typeCombo = new JComboBox(values);
        // The protobuf controls start hidden; later combo selections are passed to
        // ProtobufToggleListener along with this encoder.
        messageTypeEditor.setControlsVisible(false);
        typeCombo.addItemListener(new ProtobufToggleListener(this));
    }

    public UrlKeyEncoder() {
    }

    private ContentTypeOptions getMessageTypeEditor() {
        return messageTypeEditor;
    }

    public final void addTo(JPanel panel, String constraints) {
        panel.add(new JLabel(label + ":"), constraints);
        panel.add(typeCombo);
        messageTypeEditor.addToPanel(panel);
    }

    /**
     * A null config resets every control: no type, empty message type, Unknown framing and JSON
     * cleared.
     */
    public final void setConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
        typeCombo.setSelectedItem(config == null ? null : config.getType());
        messageTypeEditor.setMessageType(config == null ? "" : config.getProtobufMessageType());
        messageTypeEditor.setDelimitedMode(config == null ? null : config.isProtobufDelimited());
        messageTypeEditor.setJsonSelected(config == null ? false : config.isJson());
    }

    public final TransactionViewerContentTypeManager.ViewerContentTypeConfig getConfig() {
        TransactionViewer.ViewerContentType type = (TransactionViewer.ViewerContentType) typeCombo.getSelectedItem();
        if (type == null) {
            return null;
        }
        return new TransactionViewerContentTypeManager.ViewerContentTypeConfig(
                type,
                messageTypeEditor.getMessageType(),
                messageTypeEditor.isJsonSelected(),
                messageTypeEditor.getDelimitedMode()
        );
    }

    /**
     * hidemode 3 makes MigLayout give hidden components no space, so hidden protobuf controls
     * leave no gap.
     */
    public static LayoutManager createLayout() {
        return LayoutFactory.labelLayout("hidemode 3");
    }

    /**
     * Decodes as UTF-8, rethrowing an unsupported-encoding error unchecked; if a NoSuchMethodError
     * occurs it uses the single-argument URLDecoder.decode.
     */
    public static String decode(String encoded) {
        try {
            try {
                return decodeWithUnicodeEscapes(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage());
            }
        } catch (NoSuchMethodError e) {
            return URLDecoder.decode(encoded);
        }
    }

    /**
     * URL-decodes the given string, also accepting %uXXXX escapes which are
     * converted to percent-encoded bytes in the given charset first.
     */
    public static String decodeWithUnicodeEscapes(String encoded, String charsetName) throws UnsupportedEncodingException {
        int p = encoded.indexOf("%u");
        if (p == -1)
            return URLDecoder.decode(encoded, charsetName);

        int last = 0;
        int l = encoded.length();
        StringBuffer sb = new StringBuffer(encoded.length());

        char[] c = new char[1];
        while (p != -1) {
            sb.append(encoded.substring(last, p));
            // Each escape needs six characters, %u plus four hex digits, so a shorter tail is
            // rejected.
            if (p + 6 > l)
                throw new IllegalArgumentException("Truncated unicode escape: " + encoded.substring(p));
            try {
                // With UTF-8, "a%u00e9b" parses 00e9, whose bytes C3 A9 become %C3%A9, giving
                // "a%C3%A9b", which URLDecoder turns into "aéb".
                c[0] = (char) Integer.parseInt(encoded.substring(p + 2, p + 6), 16);
                byte[] bytes = new String(c).getBytes(charsetName);
                for (byte bite: bytes) {
                    sb.append('%');
                    // Masking with 0xf handles negative bytes, and forDigit returns lowercase
                    // letters, which subtracting 0x20 makes uppercase.
                    char ch = Character.forDigit((bite >> 4) & 0xf, 16);
                    if (ch >= 'a' && ch <= 'z')
                        ch -= 0x20;

                    sb.append(ch);
                    ch = Character.forDigit(bite & 0xf, 16);
                    if (ch >= 'a' && ch <= 'z')
                        ch -= 0x20;

                    sb.append(ch);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid unicode escape: " + encoded.substring(p + 2, p + 6));
            }
            last = p + 6;
            p = encoded.indexOf("%u", p + 1);
        }

        sb.append(encoded.substring(last));
        return URLDecoder.decode(sb.toString(), charsetName);
    }

    public static String encodeWithCharset(String decoded, String charset) {
        // An unsupported charset falls back to UTF-8 encoding.
        if (charset != null) {
            try {
                return Strings.replace(URLEncoder.encode(decoded, charset), "+", "%20");
            } catch (UnsupportedEncodingException e) {
                return encode(decoded);
            } catch (NoSuchMethodError e) {
                return URLEncoder.encode(decoded);
            }
        } else {
            return encode(decoded);
        }
    }

    public static String encode(String decoded) {
        try {
            // URLEncoder writes spaces as + and a literal plus as %2B, so replacing + afterwards
            // changes only spaces: "a b+c" becomes "a%20b%2Bc".
            return Strings.replace(URLEncoder.encode(decoded, "UTF-8"), "+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchMethodError e) {
            return URLEncoder.encode(decoded);
        }
    }

    public static String decodeWithCharset(String encoded, String charset) {
        // Mirrors encodeWithCharset: an unsupported charset falls back to UTF-8 decoding through
        // decode.
        if (charset != null) {
            try {
                return decodeWithUnicodeEscapes(encoded, charset);
            } catch (UnsupportedEncodingException e) {
                return decode(encoded);
            } catch (NoSuchMethodError e) {
                return URLDecoder.decode(encoded);
            }
        } else {
            return decode(encoded);
        }
    }
}
