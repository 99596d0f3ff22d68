/*
 * Groups a set of session menu actions and a view menu behind the ActionRegistry lookup, and adds
 * static helpers that turn protocol buffer field values into text and back. The frame-taking
 * constructor builds each DelegateAction with a label and tooltip. getAction and getMenu hand
 * these out by key, and reset detaches every delegate and resets the view menu. The helpers form a
 * round trip: fieldValueToString prints a value through TextFormat, and parseFieldValue reads that
 * text back into the Java object for the field's type. defaultValue supplies a zero or empty value
 * to start from.
 */
package com.ixvedor.session;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ActionRegistry;
import com.xk72.charles.gui.lib.DelegateAction;
import com.xk72.charles.gui.lib.Savable;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;

import java.io.IOException;
import java.math.BigInteger;

public class SessionActions implements ActionRegistry {
    /**
     * Every action starts with no delegate; a target is attached through setDelegate from outside,
     * and reset detaches it again.
     */
    public DelegateAction clearAction;
    public DelegateAction saveAction;
    public DelegateAction saveAsAction;
    public DelegateAction exportAction;
    public DelegateAction closeAction;

    public DelegateAction findAction;
    public DelegateAction findNextAction;
    public DelegateAction findPreviousAction;
    public ViewMenu viewMenu;

    public DelegateAction composeAction;
    public DelegateAction composeNewAction;
    public DelegateAction repeatAction;
    public DelegateAction advancedRepeatAction;
    public DelegateAction validateAction;
    public DelegateAction publishAction;

    private static String clearKey = "clear";
    private static String exportKey = "export";

    public CharlesFrame frame;
    private static String findKey = "find";
    private static String composeKey = "compose";
    private static String composeNewKey = "composeNew";
    private static String findNextKey = "findNext";
    private static String findPreviousKey = "findPrevious";
    private static String repeatKey = "repeatTransactionAction";
    private static String advancedRepeatKey = "advancedRepeatTransactionAction";
    private static String validateKey = "validateTransactionAction";
    private static String publishKey = "publishTransactionAction";
    private static String viewKey = "view";

    /**
     * Leaves every action, the view menu and the frame null; only the frame-taking constructor
     * fills them.
     */
    public SessionActions() {}

    /**
     * Returns text for one non-repeated field value in the escaped form that parseFieldValue
     * accepts. For example, a string holding a newline comes back as a\nb, without the surrounding
     * quotes.
     */
    static public String fieldValueToString(Descriptors.FieldDescriptor field, Object value) {
        if (field.getType() == Descriptors.FieldDescriptor.Type.ENUM) {
            Descriptors.EnumValueDescriptor ev = (Descriptors.EnumValueDescriptor)value;
            // An enum value with a negative index, such as one made for an undeclared number, is
            // returned as its bare number, e.g. 7. This skips TextFormat, and the ENUM branch of
            // parseFieldValue can read the number back for an open enum.
            if (ev.getIndex() < 0) {
                return String.valueOf(ev.getNumber());
            }
        }

        StringBuffer b = new StringBuffer();
        try {
            TextFormat.printFieldValue(field, value, b);
        } catch (IOException e) {}

        // Strip the surrounding quotes from string and bytes values
        if ((field.getType() == Descriptors.FieldDescriptor.Type.STRING ||
                field.getType() == Descriptors.FieldDescriptor.Type.BYTES) &&
                b.length() > 1 &&
                b.charAt(0) == '\"' &&
                b.charAt(b.length()-1) == '\"') {
            // Only the outer pair of quotes is dropped; the escapes inside stay, so the result
            // still needs unescaping when parsed.
            return b.substring(1, b.length() - 1);
        } else {
            return b.toString();
        }
    }

    /**
     * Picks a zero or empty value by the field's Java type, boxed; an INT field, for example,
     * gives Integer 0. An enum field gets its first declared value, which assumes the enum has at
     * least one value. Message fields reach the default branch and throw.
     */
    public static Object defaultValue(Descriptors.FieldDescriptor field) {
        switch (field.getJavaType()) {
            case INT:
                return 0;
            case LONG:
                return 0L;
            case FLOAT:
                return new Float(0);
            case DOUBLE:
                return new Double(0);
            case BOOLEAN:
                return Boolean.FALSE;
            case STRING:
                return "";
            case BYTE_STRING:
                return ByteString.EMPTY;
            case ENUM:
                return field.getEnumType().getValues().get(0);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Converts text in the forms fieldValueToString writes into the object the field's type
     * expects. Bad numbers raise NumberFormatException, and bad escapes or unknown enum names
     * raise RuntimeException.
     */
    public static Object parseFieldValue(Descriptors.FieldDescriptor field,
                                  String value) {
        switch (field.getType()) {
            case INT32:
            case SINT32:
            case SFIXED32:
                // Integer.decode accepts a sign together with decimal, 0x or # hex, or
                // leading-zero octal, so both "-12" and "0x1F" parse here.
                return Integer.decode(value);
            case INT64:
            case SINT64:
            case SFIXED64:
                return Long.decode(value);
            case UINT32:
            case FIXED32:
                // Unsigned 32-bit values are kept by their bits, so 4294967295 passes the 32-bit
                // range check and the int cast turns it into -1.
                return (int) parseUnsigned(value, 32);
            case UINT64:
            case FIXED64:
                return parseUnsigned(value, 64);
            case FLOAT:
                // These three literals match how TextFormat prints infinite and NaN floats; any
                // other text goes to the Float string constructor.
                if (value.equals("inf")) {
                    return new Float(Float.POSITIVE_INFINITY);
                } else if (value.equals("-inf")) {
                    return new Float(Float.NEGATIVE_INFINITY);
                } else if (value.equals("nan")) {
                    return new Float(Float.NaN);
                } else {
                    return new Float(value);
                }
            case DOUBLE:
                if (value.equals("inf")) {
                    return new Double(Double.POSITIVE_INFINITY);
                } else if (value.equals("-inf")) {
                    return new Double(Double.NEGATIVE_INFINITY);
                } else if (value.equals("nan")) {
                    return new Double(Double.NaN);
                } else {
                    return new Double(value);
                }
            case BOOL:
                // Boolean.valueOf yields true only for "true" in any letter case; every other
                // string, including "1", becomes false.
                return Boolean.valueOf(value);
            case STRING:
                try {
                    // Escapes are resolved to bytes first, then decoded as UTF-8, so \303\251
                    // yields a single é.
                    return TextFormat.unescapeBytes(value).toStringUtf8();
                } catch (TextFormat.InvalidEscapeSequenceException ex) {
                    throw new RuntimeException(ex);
                }
            case BYTES:
                try {
                    return TextFormat.unescapeBytes(value);
                } catch (TextFormat.InvalidEscapeSequenceException ex) {
                    throw new RuntimeException(ex);
                }
            case ENUM:
                Descriptors.EnumValueDescriptor d = field.getEnumType().findValueByName(value);
                // Names are tried first; a numeric string is only accepted when the enum's file
                // is open (not closed), and then any int yields a descriptor even if undeclared.
                if (d == null && !field.getEnumType().isClosed()) {
                    // Open enums also accept a numeric value
                    try {
                        int n = Integer.parseInt(value);
                        d = field.getEnumType().findValueByNumberCreatingIfUnknown(n);
                    } catch (RuntimeException __) {

                    }
                }
                // Reached when neither a declared name nor, for an open enum, a parsable int
                // matched.
                if (d == null) {
                    throw new RuntimeException("Unknown enum value: \"" + value + '"');
                }
                return d;
            default:
                throw new RuntimeException(
                        "Shouldn't get here.");
        }
    }

    /**
     * Reads an unsigned decimal, 0x-hex or 0-octal number of at most the given bits, as TextFormat
     * writes it; the result keeps the bits, so large values come back negative.
     */
    private static long parseUnsigned(String text, int bits) {
        // Examples: "0x1f" gives 31 in hex. "017" gives 15 in octal. A lone "0" stays decimal
        // because of the length check.
        String digits = text;
        int radix = 10;
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
            radix = 16;
        } else if (digits.length() > 1 && digits.startsWith("0")) {
            digits = digits.substring(1);
            radix = 8;
        }
        BigInteger number = new BigInteger(digits, radix);
        // A leading minus gives a negative signum and is rejected. A 64-bit input with the top bit
        // set still passes and comes back from longValue as a negative long.
        if (number.signum() < 0 || number.bitLength() > bits) {
            throw new NumberFormatException("Number out of range for " + bits + "-bit unsigned integer: " + text);
        }
        return number.longValue();
    }

    /**
     * Builds the fourteen actions with their menu labels and tooltips. The view menu is built too,
     * and the frame is kept for isFrameSelected.
     */
    public SessionActions(CharlesFrame frame) {
        clearAction = new DelegateAction("Clear Session", "Clear the current Session");
        saveAction = new DelegateAction("Save Session", "Save the current Session");
        saveAsAction = new DelegateAction("Save Session As…", "Save the current Session in a new file");
        exportAction = new DelegateAction("Export Session…", "Export the current Session");
        closeAction = new DelegateAction("Close Session", "Close the current Session");
        findAction = new DelegateAction("Find…", "Find text in the current Session");
        findNextAction = new DelegateAction("Find Next", "Go to next search result");
        findPreviousAction = new DelegateAction("Find Previous", "Go to previous search result");

        composeAction = new DelegateAction("Compose…", "Compose a new request based on the selection");
        composeNewAction = new DelegateAction("Compose New…", "Compose a new request");
        repeatAction = new DelegateAction("Repeat", "Repeat selected requests");
        advancedRepeatAction = new DelegateAction("Repeat Advanced…", "Repeat selected requests with options");
        validateAction = new DelegateAction("Validate", "Validate selected responses");
        publishAction = new DelegateAction("Publish Gist", "Publish selected requests and responses as a Gist");

        viewMenu = new ViewMenu("View");

        this.frame = frame;
    }

    @Override
    public DelegateAction getAction(String actionID) {
        // Keys are compared with ==, so a caller must pass the very string instance: the literals
        // here, or the static key fields for the rest. Equal text held in a different String
        // object returns null.
        if (actionID == "save")
            return saveAction;
        if (actionID == "saveas")
            return saveAsAction;
        else if (actionID == "close")
            return closeAction;
        else if (actionID == clearKey)
            return clearAction;
        else if (actionID == exportKey)
            return exportAction;
        else if (actionID == findKey)
            return findAction;
        else if (actionID == findNextKey)
            return findNextAction;
        else if (actionID == findPreviousKey)
            return findPreviousAction;
        else if (actionID == composeKey)
            return composeAction;
        else if (actionID == composeNewKey)
            return composeNewAction;
        else if (actionID == repeatKey)
            return repeatAction;
        else if (actionID == advancedRepeatKey)
            return advancedRepeatAction;
        else if (actionID == validateKey)
            return validateAction;
        else if (actionID == publishKey)
            return publishAction;
        // Any key that matches none of the above, including null, gives null.
        return null;
    }

    @Override
    public SwitchingMenu getMenu(String menuId) {
        // Uses the same identity comparison as getAction, against the view key.
        if (menuId == viewKey)
            return viewMenu;
        return null;
    }

    @Override
    public boolean isFrameSelected(Savable savable) {
        // Identity check: true only when this exact object is the frame's currently selected
        // frame.
        return savable == frame.getSelectedFrame();
    }

    @Override
    public void reset() {
        // Clears every action's delegate, so none keeps pointing at an earlier target. The fields
        // must be set, which only the frame-taking constructor does.
        saveAction.setDelegate(null);
        saveAsAction.setDelegate(null);
        closeAction.setDelegate(null);
        exportAction.setDelegate(null);
        clearAction.setDelegate(null);

        findAction.setDelegate(null);
        findNextAction.setDelegate(null);
        findPreviousAction.setDelegate(null);
        composeAction.setDelegate(null);
        composeNewAction.setDelegate(null);
        repeatAction.setDelegate(null);
        advancedRepeatAction.setDelegate(null);
        validateAction.setDelegate(null);
        publishAction.setDelegate(null);

        // The view menu is reset along with the actions, so the whole registry returns to its
        // unbound state.
        viewMenu.reset();
    }
}
