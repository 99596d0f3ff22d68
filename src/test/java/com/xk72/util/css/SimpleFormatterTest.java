package com.xk72.util.css;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SimpleFormatterTest {

    @Test
    void putsEachDeclarationOnItsOwnIndentedLine() {
        assertEquals("a,\nb {\n  color: red;\n  margin: 0\n}\n\np {\n  x: y\n}", SimpleFormatter.format("a,b{color:red;margin:0}p{x:y}").trim());
    }

    @Test
    void escapedQuoteKeepsTheStringOnOneLine() {
        assertEquals("a {\n  content: \"x\\\"y;z\"\n}", SimpleFormatter.format("a{content:\"x\\\"y;z\"}").trim());
    }
}
