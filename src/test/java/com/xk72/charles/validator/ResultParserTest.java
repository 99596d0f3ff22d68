/*
 * Checks the two validator result parsers on literal outputs. The text parser splits lines into
 * errors and warnings with optional line and column positions. The XML parser reads a SOAP
 * response whose error and warning elements carry line, message and context children. Malformed
 * input to either parser must end in ValidatorException.
 */
package com.xk72.charles.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ResultParserTest {
    /**
     * The URL constructor throws a checked exception, which a field initializer cannot, so url()
     * wraps it.
     */
    private static final URL BASE = url();

    private static URL url() {
        try {
            return new URL("http://validator.example/check");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void textOutputSplitsErrorsAndWarningsWithTheirPositions() throws Exception {
        TextResultParser parser = new TextResultParser();
        parser.parse(BASE, "\"file:a:b\":12.5-12.9: error: Stray end tag\n"
                + ":3: info warning: Trailing slash\n"
                + "doc: non-document-error io: Not reachable");

        assertEquals(2, parser.getErrors().size());
        ValidatorMessage first = parser.getErrors().get(0);
        assertEquals(ValidatorMessage.Type.ERROR, first.getType());
        assertEquals(12, first.getLine().intValue());
        assertEquals(5, first.getCol().intValue());
        assertEquals("Stray end tag", first.getMessage());
        assertNull(parser.getErrors().get(1).getLine());

        ValidatorMessage warning = parser.getWarnings().get(0);
        assertEquals(3, warning.getLine().intValue());
        assertNull(warning.getCol());
        assertEquals("Trailing slash", warning.getMessage());
    }

    @Test
    void textOutputFileNameMayContainColonAndSpace() throws Exception {
        TextResultParser parser = new TextResultParser();
        // The quoted name holds a colon and a space, so the position 4.2 must be taken after the
        // closing quote, not from a split inside the name.
        parser.parse(BASE, "\"http://x/a: b\":4.2: error: Bad");

        ValidatorMessage error = parser.getErrors().get(0);
        assertEquals(4, error.getLine().intValue());
        assertEquals("Bad", error.getMessage());
    }

    @Test
    void textLineWithoutMessageIsRejected() {
        // A line with a position and a type but no message part after them is not accepted.
        assertThrows(ValidatorException.class, () -> new TextResultParser().parse(BASE, "file:1.1: error"));
    }

    @Test
    void soapOutputFillsMessagesFromTheirChildElements() throws Exception {
        XmlResultParser parser = new XmlResultParser();
        parser.parse(BASE, "<?xml version=\"1.0\"?>"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                + "<m:cssvalidationresponse xmlns:m=\"http://www.w3.org/2005/07/css-validator\">"
                + "<m:errors><m:errorlist><m:error><m:line>7</m:line><m:message>Parse Error</m:message>"
                + "<m:context>a:hover</m:context></m:error></m:errorlist></m:errors>"
                + "<m:warnings><m:warninglist><m:warning><m:line>2</m:line><m:message>Same colors</m:message>"
                + "</m:warning></m:warninglist></m:warnings>"
                + "</m:cssvalidationresponse></env:Body></env:Envelope>");

        assertEquals(1, parser.getErrors().size());
        assertEquals(7, parser.getErrors().get(0).getLine().intValue());
        assertEquals("Parse Error", parser.getErrors().get(0).getMessage());
        // The context comes from its own child element, separate from the message.
        assertEquals("a:hover", parser.getErrors().get(0).getContext());
        assertEquals("Same colors", parser.getWarnings().get(0).getMessage());
    }

    @Test
    void malformedXmlBecomesValidatorException() {
        assertThrows(ValidatorException.class, () -> new XmlResultParser().parse(BASE, "<a><b></a>"));
    }
}
