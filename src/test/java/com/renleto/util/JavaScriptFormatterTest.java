/*
 * Compares JavaScriptFormatter output exactly. Each brace level adds two spaces of indentation and
 * each statement ends its line. String literals, regex literals and for headers are never broken,
 * and a for header gains a space after each of its semicolons. null comes back as null.
 */
package com.renleto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JavaScriptFormatterTest {

    @Test
    void indentsBlocksAndBreaksStatements() {
        assertEquals("function f(a){\n  if(a){\n    return 1;\n  }\n  return 2;\n}",
                JavaScriptFormatter.format("function f(a){if(a){return 1;}return 2;}"));
    }

    @Test
    void keepsStringsRegexesAndForHeadersIntact() {
        assertEquals("var s=\"{;}\";\nvar r=/a;b/.test(s);\nfor(var i=0; i<2; i++){\n  s+=i;\n}",
                JavaScriptFormatter.format("var s=\"{;}\";var r=/a;b/.test(s);for(var i=0;i<2;i++){s+=i;}"));
    }

    @Test
    void nullStaysNull() {
        assertNull(JavaScriptFormatter.format(null));
    }
}
