/*
 * Shows an XML body as pretty-printed, read-only text in a single editor pane that is reused
 * across transactions. buildView calls formatXml, which streams the body through a SAX parser. An
 * XmlPrettyPrintHandler acts as both content handler and lexical handler and collects the output.
 * createTextView then loads that text into the pane. Parse failures are routed to createErrorView,
 * which shows SAXParseException details as text.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.Insets;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.bounce.text.xml.XMLFoldingMargin;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLTextViewer extends AbstractXmlViewer {
    private final JEditorPane editorPane = new AntiAliasingJEditorPane();
    /**
     * Attached to the view only when line numbers are enabled in the user interface configuration.
     */
    private final XMLFoldingMargin foldingMargin;

    public XMLTextViewer() {
        editorPane.setEditable(false);
        editorPane.setMargin(new Insets(2, 5, 2, 5));

        try {
            // The constructor declares IOException; wrapping it unchecked makes viewer
            // construction fail outright instead of leaving the field unset.
            foldingMargin = new XMLFoldingMargin(editorPane);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        UIUtils.setupXmlEditor(editorPane, false);
    }

    @Override
    public final String getTitle() {
        return "XML Text";
    }

    @Override
    public boolean acceptsTransaction(Transaction transaction, int index) {
        // hasBody is checked first, so bodyless transactions are refused before the superclass
        // test runs.
        return hasBody(transaction, index) && super.acceptsTransaction(transaction, index);

    }

    @Override
    public ViewResult buildView(Transaction transaction, int index) {
        String formatted = null;
        try {
            formatted = formatXml(transaction, index);
        } catch (ParserConfigurationException e) {
            // Each checked parse failure becomes an error view instead of propagating out of
            // buildView.
            return createErrorView(transaction, index, e);
        } catch (SAXException e) {
            return createErrorView(transaction, index, e);
        } catch (IOException e) {
            return createErrorView(transaction, index, e);
        }
        if (formatted != null) {
            return createTextView(formatted);
        }
        // Reached when formatXml returns null because there was no body.
        return null;
    }

    @Override
    protected final ViewResult createErrorView(Transaction transaction, int index, Throwable t) {
        // Parse errors get a text view with position, for example "Line: 3 Column: 7" when the
        // parser stopped at row 3, column 7; other errors fall back to the superclass view.
        if (t instanceof SAXParseException) {
            SAXParseException pe = (SAXParseException) t;
            String message = "Failed to Parse XML Document\nReason: " + pe.getMessage() + "\nLine: " + pe.getLineNumber() + " Column: " + pe.getColumnNumber();
            return createTextView(message);
        }
        return super.createErrorView(transaction, index, t);
    }

    protected final String formatXml(Transaction transaction, int index) throws IOException, ParserConfigurationException, SAXException {
        if (hasBody(transaction, index)) {
            final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Validation and namespace awareness are both off, so prefixed names are reported as
            // written.
            saxParserFactory.setValidating(false);
            saxParserFactory.setNamespaceAware(false);
            final SAXParser saxParser = saxParserFactory.newSAXParser();
            final XmlPrettyPrintHandler handler = new XmlPrettyPrintHandler(this);
            // the lexical handler is registered as a parser property rather than on the XMLReader
            saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            final XMLReader xmlReader = saxParser.getXMLReader();
            // External entity lookups go to EmptyEntityResolver.
            xmlReader.setEntityResolver(new EmptyEntityResolver());
            xmlReader.setContentHandler(handler);
            xmlReader.parse(createInputSource(transaction, index));
            // handler.output has been filled during parse, so it is read only after parse returns.
            return handler.output.toString();
        }
        return null;
    }

    private ViewResult createTextView(String formatted) {
        // Wrapping is turned off so the pretty-printed indentation keeps its layout.
        UIUtils.setLineWrapping(editorPane, false);
        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        editorPane.setText(formatted);
        // A zero-length selection at offset 0 puts the caret at the top, so a reused pane does not
        // keep a position from earlier content.
        editorPane.setSelectionStart(0);
        editorPane.setSelectionEnd(0);
        editorPane.invalidate();

        return new ViewResult(editorPane, uiConfig.isShowLineNumbers() ? foldingMargin : null);
    }

}
