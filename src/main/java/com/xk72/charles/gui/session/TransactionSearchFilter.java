/*
 * Filters model nodes by free text and also supplies the ordered lists of viewers and editors for
 * the transaction panes. A transaction passes if the text appears, ignoring case, in its string
 * form or in its summary, or if the text equals its response status. An editable transaction is
 * tested through its source transaction. Each static factory builds new viewer and editor
 * instances on every call, so no two callers share a component.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.editors.CookieEditor;
import com.xk72.charles.gui.transaction.editors.DirtyTrackingEditor;
import com.xk72.charles.gui.transaction.editors.FormEditor;
import com.xk72.charles.gui.transaction.editors.FormFieldsViewer;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.HexBodyEditor;
import com.xk72.charles.gui.transaction.editors.RawTextEditor;
import com.xk72.charles.gui.transaction.editors.RequestLineEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.XmlTextViewer;
import com.xk72.charles.gui.transaction.editors.WrappedTextViewer;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTextBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFRPCBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.StatefulViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonHeaderViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonRpcViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.URLEncodedQueryViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.URLEncodedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.SOAPBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XMLTextViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XMLTreeBodyViewer;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionSearchFilter implements ModelNodeFilter {

  /**
   * Compared without case in the string and summary checks, but exactly in the status check.
   */
  private String searchText;

  public TransactionSearchFilter(String searchText) {
    this.searchText = searchText;
  }

  @Override
  public final boolean accept(ModelNode node) {
    // Plain transactions are checked directly and editable ones through their source. Every other
    // node kind is rejected.
    if (node instanceof Transaction) {
      return matches((Transaction) node);
    } else if (node instanceof EditableTransaction) {
      return matches(((EditableTransaction) node).getSource());
    }
    return false;
  }

  /**
   * Three checks run in turn and stop at the first hit. The cheap string test runs before the
   * summary, which may have to decode a body.
   */
  private boolean matches(Transaction transaction) {
    // Substring test on lower-cased copies. For example, searching "JSON" matches a transaction
    // whose string form contains "json".
    if (transaction.toString().toLowerCase().indexOf(searchText.toLowerCase()) != -1)
      return true;

    // The status must equal the whole text. Searching "404" matches a 404 response, but "40" does
    // not pass this check. A status of zero or less is never compared.
    if (transaction.getResponseStatus() > 0 && searchText.equals(transaction.getResponseStatus() + ""))
      return true;

    Object summary;
    // The summary may be built on first use and is cached by TransactionSummary. A null summary
    // skips this test.
    if ((summary = TransactionSummary.getSummary(transaction)) != null && summary.toString().toLowerCase().indexOf(searchText.toLowerCase()) != -1)
      return true;

    return false;
  }

  private String getSearchText() {
    return searchText;
  }

  public TransactionSearchFilter() {
  }

  /**
   * Builds the request-side viewer list. The order of the adds is the order callers receive.
   */
  public static List<TransactionViewer> requestViewers() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new HeadersViewer());
    viewers.add(new URLEncodedQueryViewer());
    viewers.add(new CookieViewer());
    viewers.add(new AuthenticationViewer());
    viewers.add(new JsonHeaderViewer());

    return viewers;
  }

  /**
   * General text and hex viewers come first, then format-specific viewers. The raw viewer is added
   * last, after every specialised one.
   */
  public static List<TransactionViewer> responseViewers() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new TextViewer());
    viewers.add(new HexBodyViewer());
    viewers.add(new CompressedBodyViewer());
    viewers.add(new HtmlViewer());
    viewers.add(new StatefulViewer());
    viewers.add(new ImageBodyViewer());
    viewers.add(new XMLTreeBodyViewer());
    viewers.add(new XMLTextViewer());
    viewers.add(new AMFBodyViewer());
    viewers.add(new URLEncodedBodyViewer());
    viewers.add(new MultipartBodyViewer());
    viewers.add(new JsonRpcViewer());
    viewers.add(new JSONTransactionViewer());
    viewers.add(new JSONTextViewer());
    viewers.add(new SOAPBodyViewer());
    viewers.add(new ProtobufTreeViewer());
    viewers.add(new ProtobufTextViewer());
    viewers.add(new WebSocketBodyViewer());
    viewers.add(new RawViewer());

    return viewers;
  }

  /**
   * Request-side header editors, four entries, each a new instance on every call.
   */
  public static List<TransactionViewer> requestEditors() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new RequestLineEditor());
    viewers.add(new HeadersEditor());
    viewers.add(new CookieEditor());
    viewers.add(new FormFieldsViewer());

    return viewers;
  }

  /**
   * Holds the same thirteen types in the same order as responseBodyEditors, but the two lists are
   * built separately. Adding a format to one leaves the other unchanged.
   */
  public static List<TransactionViewer> requestBodyEditors() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new WrappedTextViewer());
    viewers.add(new URLEncodedBodyEditor());
    viewers.add(new MultipartBodyEditor());
    viewers.add(new RawTextEditor());
    viewers.add(new DirtyTrackingEditor());
    viewers.add(new FormEditor());
    viewers.add(new XmlTextViewer());
    viewers.add(new AMFBodyEditor());
    viewers.add(new JSONTextBodyEditor());
    viewers.add(new JSONTreeBodyEditor());
    viewers.add(new ProtocolBuffersBodyEditor());
    viewers.add(new ProtocolBuffersTreeBodyEditor());
    viewers.add(new HexBodyEditor());

    return viewers;
  }

  /**
   * Like requestEditors, but with SetCookieEditor in place of CookieEditor and no
   * RequestLineEditor.
   */
  public static List<TransactionViewer> headerEditors() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new HeadersEditor());
    viewers.add(new SetCookieEditor());
    viewers.add(new FormFieldsViewer());

    return viewers;
  }

  /**
   * Built independently of requestBodyEditors, so each call returns its own editor objects.
   */
  public static List<TransactionViewer> responseBodyEditors() {
    List<TransactionViewer> viewers = new ArrayList();
    viewers.add(new WrappedTextViewer());
    viewers.add(new URLEncodedBodyEditor());
    viewers.add(new MultipartBodyEditor());
    viewers.add(new RawTextEditor());
    viewers.add(new DirtyTrackingEditor());
    viewers.add(new FormEditor());
    viewers.add(new XmlTextViewer());
    viewers.add(new AMFBodyEditor());
    viewers.add(new JSONTextBodyEditor());
    viewers.add(new JSONTreeBodyEditor());
    viewers.add(new ProtocolBuffersBodyEditor());
    viewers.add(new ProtocolBuffersTreeBodyEditor());
    viewers.add(new HexBodyEditor());

    return viewers;
  }

}
