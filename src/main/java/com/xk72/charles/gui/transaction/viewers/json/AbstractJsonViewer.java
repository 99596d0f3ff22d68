/*
 * Decides whether a message body is JSON, and parses it for the JSON viewers. isJsonContent
 * accepts JSON MIME types outright. For JavaScript, plain text, HTML, octet-stream, or any MIME
 * type when an X-JSON header is present, it sniffs the body through looksLikeJson. Sniffing
 * decodes only the start of the body, strips comments and a callback-style prefix, and checks the
 * first token. It then parses the whole body with logError, which unwraps a complete callback
 * wrapper before parsing.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.json.JsonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class AbstractJsonViewer extends AbstractScrollPaneTransactionViewer
{
  /**
   * Caps how much of the body the first-token check decodes, so a large body is only partly
   * decoded before that check.
   */
  private static final int MAX_SCAN_BYTES = 20480;

  @Override
  public final ViewerContentType getContentType()
  {
    return ViewerContentType.JSON;
  }

  private static String stripComments(String text)
  {
    Pattern singleLineComments = Pattern.compile("^//.*$", Pattern.MULTILINE);
    Matcher m;
    m = singleLineComments.matcher(text);
    text = m.replaceAll("");
    m = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL).matcher(text);
    text = m.replaceAll("");
    return text;
  }

  private static String unwrapJsonp(String text)
  {
    Pattern callbackPattern;
    Matcher m;
    // For "ns.cb({\"a\":1});" group 1 is {"a":1}, because the greedy group backtracks to the last
    // closing parenthesis. When the text does not match, the original text is returned with its
    // comments still in it.
    callbackPattern = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)\\);?\\s*$", Pattern.DOTALL);
    m = callbackPattern.matcher(stripComments(text));
    if (m.matches())
    {
      text = m.group(1);
    }
    return text;
  }

  private static String stripCallbackPrefix(String text)
  {
    Pattern callbackPattern;
    Matcher m;
    // Keeps everything after the opening parenthesis, including any trailing ")". This lets it
    // match text whose closing parenthesis was cut off.
    callbackPattern = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", Pattern.DOTALL);
    m = callbackPattern.matcher(stripComments(text));
    if (m.matches())
    {
      text = m.group(1);
    }
    return text;
  }

  /**
   * Returns the parsed value. Callers treat a JSONException from this parse as meaning the content
   * is not JSON.
   */
  protected static Object logError(String content)
  {
    content = unwrapJsonp(content);
    return JsonUtils.parse(content);
  }

  public static boolean isJsonContent(String mimeType, Fields headers, byte[] body)
  {
    if (mimeType != null)
    {
      if (BodyDecoder.isJson(mimeType))
      {
        return true;
      } else if (BodyDecoder.isJavaScript(mimeType) ||
              mimeType.equals("text/plain") ||
              mimeType.equals("text/html") ||
              mimeType.equals("application/octet-stream") ||
              (headers != null && headers.getField("X-JSON") != null))
      {
        // With a null body only the JSON MIME check can succeed; acceptsTransaction relies on this
        // to avoid fetching the body.
        if (body != null)
        {
          return looksLikeJson(headers, body);
        } else
        {
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public boolean acceptsTransaction(Transaction transaction, final int messageType)
  {
    String mimeType = FieldsProvider.getHeaderText(transaction, messageType);
    Fields headers = FieldsProvider.getHeaders(transaction, messageType);
    // The first call, made without a body, succeeds on the MIME type alone. The body is fetched
    // only when that call fails.
    if (!isJsonContent(mimeType, headers, null))
    {
      if (!isJsonContent(mimeType, headers, getBody(transaction, messageType)))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean looksLikeJson(Fields headers, byte[] content)
  {
    try
    {
      // Truncating may split the text in the middle of a value. That does not matter here, because
      // only the first clean token is inspected.
      String text = BodyDecoder.decodeTextRange(headers, content, 0, Math.min(content.length, MAX_SCAN_BYTES));
      Pattern callbackPattern = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", Pattern.DOTALL);
      Matcher m = callbackPattern.matcher(stripComments(text));
      if (m.matches())
      {
        text = m.group(1);
      }
      JSONTokener tokener = new JSONTokener(text);
      char ch = tokener.nextClean();
      // Only objects and arrays count, so a bare string or number body is rejected even if it
      // would parse.
      if (ch != '{' && ch != '[')
        return false;
      // Decodes and parses the whole body. A parse failure throws JSONException and the method
      // returns false.
      AbstractJsonViewer.logError(BodyDecoder.decodeText(headers, content));
      return true;
    } catch (JSONException e)
    {
      return false;
    }
  }
}
