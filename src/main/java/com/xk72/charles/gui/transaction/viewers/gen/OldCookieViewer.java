/*
 * Builds a two-column Name/Value tree table of the cookies found in the headers of one part of a
 * transaction. acceptsTransaction enables the viewer only when a cookie header is present.
 * buildView parses request cookies and Set-Cookie entries from the same header set and splits the
 * Set-Cookie entries into permanent and session groups. It hands each list to addCookies, which
 * makes one node per cookie and, for Set-Cookie entries, one child row per attribute through
 * addRow. The finished table is stored in the table field and replaced on each buildView call.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OldCookieViewer extends AbstractScrollPaneTransactionViewer {
  private static String COOKIE_HEADER = "Cookie";
  private static String SET_COOKIE_HEADER = "Set-Cookie";
  private static String SET_COOKIE2_HEADER = "Set-Cookie2";
  private JTreeTable table;

  @Override
  public final String getTitle() {
    return "_Cookies_";
  }

  @Override
  public final int getCapabilities() {
    return 4;
  }

  @Override
  public final int getTabOrder() {
    return 70;
  }

  @Override
  public final ViewResult buildView(Transaction transaction, int part) {
    Fields headers = FieldsProvider.getHeaders(transaction, part);
    List<Cookie> cookies = Cookie.parseCookieHeaders(headers);
    // Both lists are parsed from the same headers, so a part that carries both kinds of header
    // fills both lists.
    List<SetCookie> setCookies = SetCookie.parseSetCookieHeaders(headers);
    List<Cookie> permanentCookies = new ArrayList();
    List<Cookie> sessionCookies = new ArrayList();
    Iterator iterator = setCookies.iterator();

    while(iterator.hasNext()) {
      SetCookie cookie = (SetCookie)iterator.next();
      // without max age or expiry date a cookie only lives for the session
      if (cookie.getMaxAge() == null && cookie.getExpires() == null) {
        sessionCookies.add(cookie);
      } else {
        // Either attribute alone makes the cookie permanent; the dates themselves are never
        // compared here.
        permanentCookies.add(cookie);
      }
    }

    DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
    // Plain cookies go straight under the hidden root rather than into a group, so they show at
    // the top level ahead of the group nodes.
    this.addCookies(root, cookies);
    // A group node is added only when its list is non-empty, so a part without Set-Cookie entries
    // shows no group headings.
    if (!permanentCookies.isEmpty()) {
      DefaultTreeTableNode permanentNode = new DefaultTreeTableNode("Permanent Cookies");
      this.addCookies(permanentNode, permanentCookies);
      root.add(permanentNode);
    }

    if (!sessionCookies.isEmpty()) {
      DefaultTreeTableNode sessionNode = new DefaultTreeTableNode("Session Cookies");
      this.addCookies(sessionNode, sessionCookies);
      root.add(sessionNode);
    }

    TreeTableRow model = new TreeTableRow(root);
    model.addColumn("Name");
    model.addColumn("Value");
    this.table = new OldCookieJTreeTable(this, model);
    this.table.getTree().setRootVisible(false);
    // Root handles appear only when a group node exists, because otherwise every row sits flat at
    // the top level.
    this.table.getTree().setShowsRootHandles(!permanentCookies.isEmpty() || !sessionCookies.isEmpty());
    this.table.addMouseListener(new TableClickListener(1, 0));
    this.table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
    // With the header removed, only the name and value rows remain visible.
    this.table.setTableHeader(null);
    this.configureTable(this.table);
    DontShowAgainOption.expandTree(this.table.getTree(), true);
    return new ViewResult(this.table);
  }

  /**
   * Only SetCookie entries get attribute child rows. Plain request cookies become single name/value
   * rows.
   */
  private void addCookies(DefaultTreeTableNode parent, List<Cookie> cookies) {
    Iterator iterator = cookies.iterator();

    while(iterator.hasNext()) {
      Cookie cookie = (Cookie)iterator.next();
      // The cookie name is the tree label and its value fills the single value column.
      DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[]{cookie.getValue()});
      if (cookie instanceof SetCookie) {
        SetCookie setCookie = (SetCookie)cookie;
        // addRow drops null values, so only the attributes a Set-Cookie actually had get rows, and
        // this call order fixes the order of the child rows.
        addRow(cookieNode, "Expires", setCookie.getExpires());
        addRow(cookieNode, "Max Age", setCookie.getMaxAge());
        addRow(cookieNode, "Domain", setCookie.getDomain());
        addRow(cookieNode, "Path", setCookie.getPath());
        // Secure and Http Only are flags, shown as a "true" row when set and omitted entirely when
        // not set.
        if (setCookie.isSecure()) {
          addRow(cookieNode, "Secure", "true");
        }

        if (setCookie.isHttpOnly()) {
          addRow(cookieNode, "Http Only", "true");
        }

        addRow(cookieNode, "Comment", setCookie.getComment());
      }

      parent.add(cookieNode);
    }

  }

  private static void addRow(DefaultTreeTableNode parent, String name, String value) {
    // A null attribute value means the attribute is absent, so no row is added for it.
    if (value != null) {
      parent.add(new DefaultTreeTableNode(name, new String[]{value}));
    }

  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, int part) {
    Fields headers = FieldsProvider.getHeaders(transaction, part);
    if (headers != null) {
      // The viewer accepts the part if any one of the three headers is present.
      if (headers.get("Cookie") == null && headers.get("Set-Cookie") == null && headers.get("Set-Cookie2") == null) {
        return false;
      }

      return true;
    } else {
      // A part with no header set at all is rejected.
      return false;
    }
  }
}
