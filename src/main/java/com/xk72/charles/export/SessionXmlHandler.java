/*
 * Builds a Session from element callbacks of a Charles session XML document. startElement reads a
 * transaction's attributes into a new Transaction and records context, and endElement consumes the
 * collected character data. The fields carry state from one callback to the next: whether the
 * current part is the request or the response, the header collection being filled, the pending
 * header name and value, and the charset and encoding for the next body. A transaction is added to
 * the session only when its end tag arrives, after its children have filled it in. The document's
 * first element must be the charles-session root.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.lib.XmlContentHandler;

import java.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class SessionXmlHandler implements XmlContentHandler
{
  private final Session session;
  /**
   * The transaction being built, replaced at each transaction start tag. Later elements assume one
   * has already started.
   */
  private Transaction transaction;
  private boolean sawRoot;
  /**
   * Filled between a headers start tag and its end tag, then cleared to null.
   */
  private Fields headers;
  private static final int REQUEST_STATE = 1;
  private static final int RESPONSE_STATE = 2;
  /**
   * Starts at 0 and is set only by request or response start tags, so it keeps its last value into
   * the next transaction until that one's request element appears.
   */
  private int state;
  /**
   * Set by the end tags of name and value elements and consumed and cleared when the enclosing
   * header ends.
   */
  private String headerName;
  private String headerValue;
  /**
   * Taken from the latest request or response start tag. It is used to turn body text into bytes
   * when the body has no encoding attribute.
   */
  private String charset;
  private String bodyEncoding;
  private boolean bodyDecoded;
  /**
   * Provides parseTime, an instance method. All other attribute parsing uses ValueParser's static
   * helpers.
   */
  private ValueParser parser;

  public SessionXmlHandler(ValueParser parser, Session session)
  {
    this.parser = parser;
    this.session = session;
  }

  @Override
  public final void startElement(String name, Attributes attributes)
    throws SAXException
  {

    // Only the first element is checked against the root name. After that, element names not
    // matched below are ignored.
    if (!sawRoot)
    {
      if (name.equals("charles-session"))
      {
        sawRoot = true;
      } else
      {
        throw new SAXException("XML document is not a Charles session");
      }
    } else if (name.equals("transaction"))
    {
      transaction = new Transaction();
      String statusText;
      // The status is first tried as a ProxyEventStatus constant name, then through
      // Transaction.statusFromString. If both fail, the first IllegalArgumentException is
      // rethrown.
      if ((statusText = attributes.getValue("status")) != null)
      {
        try
        {
          transaction.setStatus(ProxyEventStatus.valueOf(statusText));
        } catch (IllegalArgumentException e)
        {
          // fall back to Transaction's own status parsing
          try
          {
            transaction.setStatus(Transaction.statusFromString(statusText));
          } catch (IllegalArgumentException e2)
          {
            throw e;
          }
        }
      } else
      {
        // A missing status attribute leaves the status explicitly null.
        transaction.setStatus(null);
      }

      transaction.setMethod(attributes.getValue("method"));
      transaction.setProtocolVersion(attributes.getValue("protocolVersion"));
      transaction.setProtocol(attributes.getValue("protocol"));
      transaction.setHost(attributes.getValue("host"));
      // A missing, empty or non-numeric port becomes -1 through parseInt.
      transaction.setPort(ValueParser.parseInt(attributes.getValue("port")));
      transaction.setActualPort(ValueParser.parseInt(attributes.getValue("actualPort")));
      transaction.setPath(attributes.getValue("path"));
      transaction.setQuery(attributes.getValue("query"));
      transaction.setRemoteAddress(ValueParser.parseAddress(attributes.getValue("remoteAddress")));
      transaction.setClientAddress(ValueParser.parseAddress(attributes.getValue("clientAddress")));
      // Times are epoch milliseconds. For example, "1500" becomes a Date 1.5 seconds after the
      // epoch, and a missing attribute gives null.
      transaction.setStartTime(parser.parseTime(attributes.getValue("startTimeMillis")));
      transaction.setDnsDuration(ValueParser.parseLong(attributes.getValue("dnsDuration")));
      transaction.setConnectDuration(ValueParser.parseLong(attributes.getValue("connectDuration")));
      transaction.setSslDuration(ValueParser.parseLong(attributes.getValue("sslDuration")));
      transaction.setRequestBeginTime(parser.parseTime(attributes.getValue("requestBeginTimeMillis")));
      transaction.setRequestCompleteTime(parser.parseTime(attributes.getValue("requestTimeMillis")));
      transaction.setResponseBeginTime(parser.parseTime(attributes.getValue("responseTimeMillis")));
      transaction.setEndTime(parser.parseTime(attributes.getValue("endTimeMillis")));
    } else if (name.equals("request"))
    {
      state = REQUEST_STATE;
      charset = attributes.getValue("charset");
      // Unlike the lenient helpers, Integer.parseInt and Long.parseLong throw
      // NumberFormatException when the headers or body size attribute is missing or malformed.
      transaction.setRequestHeaderSize(Integer.parseInt(attributes.getValue("headers")));
      transaction.setRequestSize(Long.parseLong(attributes.getValue("body")));
    } else if (name.equals("response"))
    {
      state = RESPONSE_STATE;
      charset = attributes.getValue("charset");
      transaction.setResponseHeaderSize(Integer.parseInt(attributes.getValue("headers")));
      transaction.setResponseSize(Long.parseLong(attributes.getValue("body")));
    } else if (name.equals("headers"))
    {
      final String protocolVersion = transaction.getProtocolVersion();
      // The header collection type follows the transaction's protocol version: "HTTP/2.0" gives
      // Http2Fields, no version gives plain Fields, and any other version gives HttpFields.
      if ("HTTP/2.0".equals(protocolVersion))
      {
        headers = new Http2Fields();
      } else if (protocolVersion == null)
      {
        headers = new Fields();
      } else
      {
        headers = new HttpFields();
      }
    } else if (name.equals("body"))
    {
      bodyEncoding = attributes.getValue("encoding");
      // Only the exact value "true" marks the body as decoded. Anything else, or a missing
      // attribute, gives false.
      bodyDecoded = "true".equals(attributes.getValue("decoded"));
    } else if (name.equals("ssl"))
    {
      transaction.setSslProtocol(attributes.getValue("protocol"));
      transaction.setCipherSuite(attributes.getValue("cipherSuite"));
    } else if (name.equals("alpn"))
    {
      transaction.setAlpnProtocol(attributes.getValue("protocol"));
    }
  }

  @Override
  public final void endElement(String name, String charData)
    throws SAXException
  {
    if (name.equals("transaction"))
    {
      // Adding at the end tag means every header and body element inside the transaction has
      // already been applied.
      session.addTransaction(transaction);
    } else if (name.equals("headers"))
    {
      // The collected headers go to the request or the response according to the last request or
      // response start tag.
      if (state == REQUEST_STATE)
      {
        transaction.setRequestHeader(headers);
      } else if (state == RESPONSE_STATE)
      {
        transaction.setResponseHeader(headers);
      } else
      {
        throw new SAXException("Headers element occurred outside request or response");
      }
      headers = null;
    } else if (name.equals("first-line"))
    {
      // A first line can only be stored on HttpFields that are not Http2Fields. Plain Fields or
      // Http2Fields are therefore copied into a new HttpFields, which replaces the collection
      // being filled.
      if (!(headers instanceof HttpFields) || headers instanceof Http2Fields)
      {
        HttpFields newHeaders = new HttpFields();
        newHeaders.concat(headers);
        headers = newHeaders;
      }
      ((HttpFields) headers).setFirstLine(charData);
    } else if (name.equals("header"))
    {
      // Relies on the name and value elements ending before their enclosing header element,
      // because their end tags store the pair that is added here.
      headers.addField(headerName, headerValue);
      headerName = headerValue = null;
    } else if (name.equals("name"))
    {
      headerName = charData;
    } else if (name.equals("value"))
    {
      headerValue = charData;
    } else if (name.equals("body"))
    {
      byte[] body;
      if (bodyEncoding != null)
      {
        if (bodyEncoding.equals("base64"))
        {
          // The basic Base64 decoder throws IllegalArgumentException on characters outside the
          // base64 alphabet.
          body = Base64.getDecoder().decode(charData);
        } else
        {
          throw new IllegalArgumentException("Unsupported body encoding: " + bodyEncoding);
        }
      } else
      {
        // With no encoding attribute, the body text is turned back into bytes with the charset of
        // the enclosing request or response.
        body = BodyDecoder.encodeWithCharset(charset, charData);
      }
      if (state == REQUEST_STATE)
      {
        transaction.setRequestBody(body);
        transaction.setRequestBodyDecoded(bodyDecoded);
      } else if (state == RESPONSE_STATE)
      {
        transaction.setResponseBody(body);
        transaction.setResponseBodyDecoded(bodyDecoded);
      } else
      {
        throw new SAXException("Headers element occurred outside request or response");
      }
    }
  }
}
