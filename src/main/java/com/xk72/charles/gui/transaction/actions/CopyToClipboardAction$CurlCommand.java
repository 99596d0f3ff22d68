package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds a single-line curl command from the request's headers, body, method and URL, with user
 * values single-quoted.
 */
public class CopyToClipboardAction$CurlCommand extends CopyToClipboardAction
{
    /**
     * These headers are left out of the -H list. The match is exact and case-sensitive, so
     * "content-length" still passes through.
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

    public CopyToClipboardAction$CurlCommand(Transaction transaction)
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
                    // Either token adds --compressed to the command.
                    if (value.contains("gzip") || value.contains("deflate"))
                        isCompressed = true;
                }
                continue;
            }
            // The form content type is dropped and --data is used instead, since curl sends that
            // type for --data by default.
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
            if (value == null)
                b.append(";");
            else
                b.append(": ").append(escapeSingleQuotes(value));
            b.append("' ");
        }

        if (transaction.hasRequestBody())
        {
            if (isFormUrlEncoded)
                b.append("--data ");
            else
                b.append("--data-binary ");

            appendQuoted(b, transaction.getDecodedRequestBodyAsString());
            b.append(' ');
            // curl uses POST when data is given and GET otherwise, so -X is added only for other
            // methods.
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

        // toURL() can throw MalformedURLException, which the base action shows as an error.
        final String url = transaction.toURL().toExternalForm();

        b.append("'");
        b.append(escapeSingleQuotes(url));
        b.append("'");

        return new StringSelection(b.toString());
    }

    // Single quotes keep the shell from expanding anything inside them.
    private static void appendQuoted(StringBuilder builder, String str)
    {
        builder.append('\'').append(escapeSingleQuotes(str)).append('\'');
    }

    // Closes the quoted string, adds an escaped quote and reopens it.
    private static String escapeSingleQuotes(String str)
    {
        return str.replace("'", "'\\''");
    }

}
