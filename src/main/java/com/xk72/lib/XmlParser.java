package com.xk72.lib;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a document with SAX and reports each element to an XmlContentHandler by its local name:
 * its attributes at the start, its collected text at the end. Parsing is namespace aware unless
 * switched off. External entities and DTDs are never fetched; they read as empty.
 */
public final class XmlParser {
    final XmlContentHandler handler;
    private boolean namespaceAware = true;
    private boolean validating;

    public XmlParser(XmlContentHandler handler) {
        this.handler = handler;
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public void parse(InputSource source) throws IOException, SAXException {
        // A new factory is built on each call, so the setters take effect on the next parse.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        SAXParser parser;
        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // Wrapped so that callers deal only with IOException and SAXException.
            throw new SAXException(e);
        }
        XMLReader reader = parser.getXMLReader();
        XmlTextCollector collector = new XmlTextCollector(this, (byte) 0);
        reader.setContentHandler(collector);
        reader.setErrorHandler(collector);
        // Every external entity and DTD resolves to an empty source, so no file or network read
        // takes place.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // The lexical handler also receives CDATA bounds, comments and DTD start and end. A parser
        // that does not support it throws SAXNotRecognizedException.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", collector);
        reader.parse(source);
    }
}
