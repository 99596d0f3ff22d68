/*
 * Encodes the inherited `parameters` list as an application/x-www-form-urlencoded body. Each name
 * and value is percent-encoded through `UrlCodec` with the inherited `charset`, and pairs are
 * joined by '&'. For example, (q, "x") and (flag, null) encode as "q=x&flag=".
 */
package com.xk72.charles.lib;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class FormUrlEncodedBodyBuilder extends AbstractFormBodyBuilder<AbstractFormBodyBuilder.NameValue>
{
    @Override
    public final byte[] encodeBody()
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Closing the PrintStream in try-with-resources flushes it before toByteArray reads the
        // buffer.
        try (final PrintStream ps = new PrintStream(baos))
        {
            boolean first = true;

            for (final AbstractFormBodyBuilder.NameValue param : parameters)
            {
                if (!first)
                {
                    ps.print('&');
                }
                else
                {
                    first = false;
                }

                // String.valueOf turns a null name into the text "null".
                ps.print(UrlCodec.encodeUriComponentWithCharset(String.valueOf(param.getName()), charset));
                ps.print('=');

                // A null value still writes "name=", with an empty value.
                if (param.getValue() != null)
                {
                    ps.print(UrlCodec.encodeUriComponentWithCharset(param.getValue().toString(), charset));
                }
            }
        }

        return baos.toByteArray();
    }

    @Override
    public final AbstractFormBodyBuilder.NameValue createNameValue(final String name, final Object value)
    {
        return new AbstractFormBodyBuilder.NameValue(name, value);
    }

    @Override
    public final String getContentType()
    {
        return "application/x-www-form-urlencoded; charset=" + charset;
    }
}
