/*
 * Base for transaction viewers that show an XML body. It decides whether a request or response
 * part counts as XML and turns its body into a SAX InputSource for subclasses to parse.
 * acceptsTransaction accepts a part in one of two ways: its headers declare an XML type, or the
 * decoded start of its body begins with an XML declaration after optional whitespace.
 * contentMatched records which of the two held. createInputSource finds the charset, skips any
 * bytes before the declaration, and wraps the decoded text with the transaction URL as its system
 * id.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.app.proxy.Fields;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.renleto.util.Strings;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.xml.sax.InputSource;

public abstract class AbstractXmlViewer extends AbstractScrollPaneTransactionViewer {
  protected boolean contentMatched;

  /**
   * Only the first 1024 bytes are decoded, so a declaration that starts later is never found. A
   * null or unsupported charset falls back to the platform default, and a null body gives null.
   */
  private static String decodeText(byte[] abyte0, String s1) {
    if (abyte0 != null) {
      String s2;
      try {
        s2 = (s1 != null) ? (new String(abyte0, 0, Math.min(1024, abyte0.length), s1)) : new String(abyte0, 0, Math.min(1024, abyte0.length));
      } catch (UnsupportedEncodingException _ex) {
        s2 = new String(abyte0, 0, Math.min(1024, abyte0.length));
      }
      return s2;
    } else {
      return null;
    }
  }

  /**
   * Returns the char index of "<?xml " in the decoded prefix, or -1 if there is none. Leading
   * whitespace passes the trim test and is counted in the index, so "  <?xml version" gives 2.
   * createInputSource uses this index as a byte offset into the body.
   */
  private static int findXmlDeclaration(byte[] data, String charset) {
    String s;
    if ((s = decodeText(data, charset)) != null) {
      if (s.trim().startsWith("<?xml ")) {
        return s.indexOf("<?xml ");
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }

  public final ViewerContentType getContentType() {
    return ViewerContentType.XML;
  }

  protected final InputSource createInputSource(Transaction transaction, int type) throws MalformedURLException {
    Fields fields = FieldsProvider.getHeaders(transaction, type);
    byte[] data = getBody(transaction, type);

    String s1;
    // A charset detected from the headers or the body takes priority; otherwise the body is
    // decoded as UTF-8.
    if ((s1 = BodyDecoder.detectCharset(fields, data)) == null) s1 = "UTF-8";

    int i;
    // With no declaration found, decoding starts at byte 0. Otherwise the whitespace before
    // "<?xml" is dropped, because an XML parser rejects anything that comes before the
    // declaration.
    if ((i = findXmlDeclaration(data, s1)) < 0) i = 0;

    String transactionData = BodyDecoder.decodeWithCharsetRange(s1, data, i, data.length - i);
    // Every "&" becomes "&amp;", including ones that already start an entity, which then render as
    // literal text.
    transactionData = Strings.replace(transactionData, "&", "&amp;");
    InputSource inputSource = new InputSource(new StringReader(transactionData));
    // The transaction URL becomes the system id, which the parser uses as the base for relative
    // references and reports in SAXParseException.
    inputSource.setSystemId(transaction.toURL().toString());
    return inputSource;
  }

  public boolean acceptsTransaction(Transaction transaction, int type) {
    // Reset on every call, so the result for an earlier transaction never carries over.
    this.contentMatched = false;

    String s;
    if (BodyDecoder.isXml(s = FieldsProvider.getHeaderText(transaction, type))) {
      this.contentMatched = true;
      return true;
    } else if (hasBody(transaction, type)) {
      Fields fields = FieldsProvider.getHeaders(transaction, type);

      // A body that passes only this declaration check is accepted but leaves contentMatched
      // false. The header charset may be null, in which case the platform default decodes the
      // prefix.
      if (findXmlDeclaration(getBody(transaction, type), BodyDecoder.getHeaderCharset(fields)) != -1) return true;
      else return false;
    } else {
      return false;
    }
  }
}
