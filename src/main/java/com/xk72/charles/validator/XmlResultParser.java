/*
 * Parses XML validator output with a validating parser, filling the inherited lists through
 * XmlMessageHandler. A SAXException is wrapped in ValidatorException; an IOException passes
 * through unchanged.
 */
package com.xk72.charles.validator;

import com.xk72.lib.XmlParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlResultParser extends ResultParser {
    @Override
    public final void parse(URL base, String result) throws ValidatorException, IOException {
        XmlParser xmlReader = new XmlParser(new XmlMessageHandler(this));
        xmlReader.setValidating(true);
        InputSource source = new InputSource(new StringReader(result));
        // Using the reply's URL as the system ID lets relative references in the document resolve
        // against it.
        source.setSystemId(base.toString());
        try {
            xmlReader.parse(source);
        } catch (SAXException e) {
            throw new ValidatorException(e);
        }
    }
}
