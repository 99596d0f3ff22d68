/*
 * Checks that JsonUtils.parse returns JSONObjects that print their keys in source order, compact
 * and indented, at every depth. It also checks that renameKey changes a key where it stands.
 */
package com.xk72.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void parsedObjectsKeepTheirKeyOrderWhenWritten() {
        JSONObject parsed = (JSONObject) JsonUtils.parse("{\"b\":1,\"a\":{\"d\":2,\"c\":[{\"z\":1,\"y\":2}]}}");
        assertEquals("{\"b\":1,\"a\":{\"d\":2,\"c\":[{\"z\":1,\"y\":2}]}}", parsed.toString());
        // The first 32 characters run up to the "d" entry and show two spaces of indent per level.
        assertEquals("{\n  \"b\": 1,\n  \"a\": {\n    \"d\": 2,", parsed.toString(2).substring(0, 32));
    }

    @Test
    void renamingAKeyKeepsItsPlace() {
        JSONObject parsed = (JSONObject) JsonUtils.parse("{\"x\":1,\"y\":2,\"z\":3}");
        JsonUtils.renameKey(parsed, "y", "w");
        assertEquals("{\"x\":1,\"w\":2,\"z\":3}", parsed.toString());
    }
}
