/*
 * SAX-style handler that turns XML validator output into ValidatorMessage objects in the owning
 * parser's error and warning lists. An opening error or warning element creates a message and adds
 * it to the owner's list at once. Later child elements fill in that current message's fields, and
 * the closing error or warning element clears it.
 */
package com.xk72.charles.validator;

import com.xk72.lib.XmlContentHandler;

import org.xml.sax.Attributes;

class XmlMessageHandler implements XmlContentHandler {
    final XmlResultParser owner;
    ValidatorMessage currentMessage;

    /**
     * Constructor for the XmlMessageHandler object
     */
    XmlMessageHandler(XmlResultParser owner) {
        this.owner = owner;
    }

    @Override
    public void startElement(String elementName1, Attributes atts) {
        // The message is added before its fields are known, so the list order follows document
        // order.
        if (elementName1.equals("error")) {
            currentMessage = new ValidatorMessage(ValidatorMessage.Type.ERROR);
            owner.errors.add(currentMessage);
        } else if (elementName1.equals("warning")) {
            currentMessage = new ValidatorMessage(ValidatorMessage.Type.WARNING);
            owner.warnings.add(currentMessage);
        }
    }

    @Override
    public void endElement(String elementName, String elementText) {
        if (elementName.equals("error")) {
            currentMessage = null;
        } else if (elementName.equals("warning")) {
            currentMessage = null;
        } else if (elementName.equals("line")) {
            // A non-numeric line or column value is ignored and leaves that field unset.
            try {
                currentMessage.setLine(new Integer(elementText));
            } catch (NumberFormatException ignored) {
            }
        } else if (elementName.equals("col") || elementName.equals("column")) {
            try {
                currentMessage.setCol(new Integer(elementText));
            } catch (NumberFormatException ignored) {
            }
        } else if (elementName.equals("message") || elementName.equals("text")) {
            currentMessage.setMessage(elementText);
        } else if (elementName.equals("messageId")) {
            currentMessage.setMessageId(elementText);
        } else if (elementName.equals("explanation")) {
            currentMessage.setExplanation(elementText);
        } else if (elementName.equals("source")) {
            currentMessage.setSource(elementText);
        } else if (elementName.equals("context")) {
            currentMessage.setContext(elementText);
        }
    }
}
