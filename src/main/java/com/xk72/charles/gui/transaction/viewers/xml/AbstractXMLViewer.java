/*
 * Turns an XML transaction body into a simplified DOM for tree display. parseDocument builds a
 * non-validating parser, sends external entities to EmptyEntityResolver and parses the stream from
 * createInputSource. It then runs cleanDocument, which walks every element recursively through
 * cleanNode and cleanChild. Whitespace-only text nodes are removed, other text has entities
 * unescaped, and normalize runs last. When hasBody is false no parsing happens and null is
 * returned.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.model.Transaction;
import com.renleto.util.HtmlUtils;
import com.renleto.util.Strings;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public abstract class AbstractXMLViewer extends AbstractXmlViewer {

    protected void cleanDocument(Document doc) {
        cleanNode(doc);
        // Runs after the recursive pass so that text nodes left next to each other once whitespace
        // siblings are removed get merged.
        doc.normalize();
    }

    protected void cleanNode(Node node) {
        final NodeList children = node.getChildNodes();
        // Walks backwards because removeChild shrinks the live NodeList; going forwards would skip
        // the sibling that follows each removed node.
        for (int i = children.getLength() - 1; i >= 0; i --) {
            Node child = children.item(i);
            cleanChild(node, child);
        }
    }

    private void cleanChild(Node parent, Node child) {
        if (child instanceof Text) {
            final Text text = (Text) child;
            final String data = text.getData();
            // Indentation text such as a newline plus spaces between tags trims to length 0, so it
            // is dropped.
            if (data.trim().length() == 0) {
                parent.removeChild(child);
            } else {
                if (child instanceof CDATASection) {
                    // CDATA only has "&amp;" replaced, while ordinary text goes through full
                    // entity unescaping.
                    text.setData(Strings.replace(data, "&amp;", "&"));
                } else {
                    text.setData(HtmlUtils.unescapeHtml(data));
                }
            }
        } else if (child instanceof Element) {
            // Only elements are recursed into; comments, processing instructions and other node
            // kinds are left unchanged.
            cleanNode(child);
        }
    }

    protected final Document parseDocument(Transaction transaction, int index) throws IOException, ParserConfigurationException, SAXException {
        if (hasBody(transaction, index)) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Coalescing is off so CDATA stays as separate CDATASection nodes, which cleanChild
            // needs to tell apart from plain text.
            factory.setCoalescing(false);
            factory.setValidating(false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EmptyEntityResolver());
            final Document doc = builder.parse(createInputSource(transaction, index));

            // simplify the document to get rid of extraneous white space
            cleanDocument(doc);

            return doc;
        }
        // A missing body yields null rather than an empty document, and callers check for this.
        return null;
    }
}
