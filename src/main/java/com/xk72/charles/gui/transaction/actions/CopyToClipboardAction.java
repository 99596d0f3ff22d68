/*
 * Copies content built by a subclass to the system clipboard and shows any IOException from
 * building it in an error dialog. The nested subclasses supply four kinds of content: a cURL
 * command rebuilt from a transaction's request, the decoded response as an image or text, the
 * decoded request body, or fixed text. When getBody returns null, the clipboard is left unchanged.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class CopyToClipboardAction extends AbstractAction
{
    protected CopyToClipboardAction(String command)
    {
        super(command);
    }

    protected abstract Transferable getBody() throws IOException;

    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            final Transferable copyObj = getBody();
            if (copyObj != null)
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copyObj, null);
        }
        catch (IOException ex)
        {
            // The event source is cast to Component and becomes the dialog's parent.
            ExtendedJOptionPane.showMessageDialog((Component)ev.getSource(), ex, "Copy To Clipboard Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static class CurlCommand extends CopyToClipboardAction
    {
        /**
         * Header names here are matched exactly, with case, and are never written as -H options.
         * Accept-Encoding is turned into --compressed instead.
         */
        private static final Set<String> skippedHeaders = new HashSet<String>();
        static
        {
            skippedHeaders.add("Content-Length");
            skippedHeaders.add("Transfer-Encoding");
            skippedHeaders.add("Connection");
            skippedHeaders.add("Content-Encoding");
            skippedHeaders.add("Accept-Encoding"); // Handled separately.
        }
        private final Transaction transaction;

        public CurlCommand(Transaction transaction)
        {
            super("Copy cURL Request");
            this.transaction = transaction;
        }

        protected Transferable getBody() throws MalformedURLException
        {
            final StringBuilder b = new StringBuilder();
            b.append("curl ");

            boolean isFormUrlEncoded = false;
            boolean isCompressed = false;

            final Fields requestHeader = transaction.getRequestHeader();
            for (int i=0; i<requestHeader.getFieldCount(); i++)
            {
                final String name = requestHeader.getFieldName(i);
                if (skippedHeaders.contains(name))
                {
                    if (name.equals("Accept-Encoding"))
                    {
                        final String value = requestHeader.getFieldValue(i);
                        // A value that mentions gzip or deflate, such as "gzip, br", adds
                        // --compressed. Any other value is dropped.
                        if (value.contains("gzip") || value.contains("deflate"))
                            isCompressed = true;
                    }
                    continue;
                }
                // A form-urlencoded Content-Type is left out only when there is a body, because
                // curl's --data sets that type itself. Any other Content-Type is still written as
                // an -H header.
                if (transaction.hasRequestBody() && "Content-Type".equals(name))
                {
                    if ("application/x-www-form-urlencoded".equals(requestHeader.getFieldValue(i)))
                    {
                        isFormUrlEncoded = true;
                        continue;
                    }
                }
                b.append("-H '").append(escapeSingleQuotes(name));

                final String value = requestHeader.getFieldValue(i);
                // A header with a null value is written as "Name;", which curl sends as a header
                // with an empty value.
                if (value == null)
                    b.append(";");
                else
                    b.append(": ").append(escapeSingleQuotes(value));
                b.append("' ");
            }

            if (transaction.hasRequestBody())
            {
                // Form bodies use --data. Other bodies use --data-binary, so curl sends newlines
                // unchanged.
                if (isFormUrlEncoded)
                    b.append("--data ");
                else
                    b.append("--data-binary ");

                appendQuoted(b, transaction.getDecodedRequestBodyAsString());
                b.append(' ');
                // curl uses POST when data is given and GET otherwise, so -X is added only when
                // the method differs from that default.
                if (!"POST".equals(transaction.getMethod()))
                    b.append("-X ").append(transaction.getMethod()).append(' ');
            }
            else
            {
                if (!"GET".equals(transaction.getMethod()))
                    b.append("-X ").append(transaction.getMethod()).append(' ');
            }

            if (isCompressed)
                b.append("--compressed ");

            // toURL may throw MalformedURLException. That is an IOException, so it reaches the
            // error dialog in actionPerformed.
            final String url = transaction.toURL().toExternalForm();

            b.append("'");
            b.append(escapeSingleQuotes(url));
            b.append("'");

            return new StringSelection(b.toString());
        }

        // Single quotes keep the shell from expanding anything inside them.
        private static void appendQuoted(StringBuilder builder, String str)
        {
            // For example, a'b is appended as 'a'\''b'.
            builder.append('\'').append(escapeSingleQuotes(str)).append('\'');
        }

        // Closes the quoted string, adds an escaped quote and reopens it.
        private static String escapeSingleQuotes(String str)
        {
            // For example, it's becomes it'\''s, which the shell joins back into it's.
            return str.replace("'", "'\\''");
        }

    }

    public static class Response extends CopyToClipboardAction
    {
        private final Transaction transaction;

        public Response(Transaction transaction)
        {
            super("Copy Response");
            this.transaction = transaction;
        }

        protected Transferable getBody() throws IOException
        {
            final Fields respHeader = transaction.getResponseHeader();
            final long bodySize = transaction.getResponseSize();
            // A response with a header, a positive size and image content is copied as an image.
            // Every other response falls back to the decoded text.
            if (respHeader != null && bodySize > 0 && ImageBodyViewer.isImageResponse(transaction))
            {
                return new ImageTransferable(transaction.getDecodedResponseBody());
            }
            else
            {
                final String s = transaction.getDecodedResponseBodyAsString();
                if (s != null)
                    return new StringSelection(s);
            }
            // A null decoded string returns null, which leaves the clipboard untouched.
            return null;
        }

    }

    /**
     * Copies the decoded request body as text.
     */
    public static class Request extends CopyToClipboardAction
    {
        private final Transaction transaction;

        public Request(Transaction transaction)
        {
            super("Copy Request");
            this.transaction = transaction;
        }

        protected Transferable getBody()
        {
            final String s = transaction.getDecodedRequestBodyAsString();
            if (s != null)
                return new StringSelection(s);
            // Returning null leaves the clipboard's old contents in place.
            return null;
        }
    }

    /**
     * Copies the given text; null copies nothing.
     */
    public static class Text extends CopyToClipboardAction
    {
        private final String text;

        public Text(String text)
        {
            super("Copy");
            this.text = text;
        }

        protected Transferable getBody()
        {
            return text != null ? new StringSelection(text) : null;
        }
    }
}
