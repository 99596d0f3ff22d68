package com.xk72.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the JSON viewers and editors. Objects are parsed as OrderedJsonObject, which keeps
 * key order.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Parses any JSON value: an object, an array, a string, a number, a boolean or null.
     */
    public static Object parse(String text) {
        return new OrderedJsonTokener(text).nextValue();
    }

    /**
     * Text typed by a user as a JSON value: numbers, booleans and null become those values, any
     * other text stays a string.
     */
    public static Object stringToValue(String text) {
        return JSONObject.stringToValue(text);
    }

    /**
     * The JSON text of a value.
     */
    public static String valueToString(Object value) {
        return JSONObject.valueToString(value);
    }

    /**
     * A value as shown in a table cell: strings as they are, anything else as JSON text.
     */
    public static String toText(Object value) {
        // Strings are returned as is, because valueToString would wrap them in quotes.
        if (value instanceof String) {
            return (String) value;
        }
        return JSONObject.valueToString(value);
    }

    /**
     * Renames a key, keeping its place when the object keeps key order.
     */
    public static void renameKey(JSONObject object, String oldName, String newName) {
        if (object instanceof OrderedJsonObject) {
            ((OrderedJsonObject) object).renameKey(oldName, newName);
        } else {
            // A plain JSONObject keeps no order, so remove then put is enough. If oldName is
            // absent, put receives null, and org.json then removes newName.
            object.put(newName, object.remove(oldName));
        }
    }

    /**
     * Inserts a value at the index, moving the later elements up by one.
     */
    public static void insertElement(JSONArray array, int index, Object value) {
        // Copies from the end downward so each element moves before its slot is overwritten.
        // Example: [a,b,c] with index 1 and x gives [a,x,b,c]. An index past the end skips the
        // loop, and put pads the gap.
        for (int i = array.length(); i > index; i--) {
            array.put(i, array.get(i - 1));
        }
        array.put(index, value);
    }

    public static void removeIndex(JSONArray array, int index) {
        // Later elements shift down by one. An index out of range removes nothing.
        array.remove(index);
    }

    public static void swapElements(JSONArray array, int index1, int index2) {
        // The first value is saved because index1 is overwritten before index2 is written. Equal
        // indices leave the array unchanged.
        Object first = array.get(index1);
        array.put(index1, array.get(index2));
        array.put(index2, first);
    }
}
