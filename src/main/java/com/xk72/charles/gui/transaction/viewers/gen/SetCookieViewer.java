/*
 * Lists the cookies set by a message's Set-Cookie headers as a two-column name/value tree.
 * acceptsTransaction offers the viewer only when a Set-Cookie header is present. buildView parses
 * every such header with SetCookie.parseSetCookieHeaders, and buildCookieTree groups the cookies
 * into Permanent and Session branches. Each cookie node holds its value plus child rows for every
 * attribute it carries. The table sizes its own columns and opens fully expanded.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.lib.cookies.CookieList;
import com.xk72.charles.lib.cookies.NameValuePair;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetCookieViewer extends AbstractScrollPaneTransactionViewer {

    protected JTreeTable table;

    @Override
    public final String getTitle() {
        return "Set Cookie";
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
    public final boolean acceptsTransaction(Transaction transaction, int index) {
        // Headers may be null, which rules the viewer out.
        Fields headers = FieldsProvider.getHeaders(transaction, index);
        if (headers != null) {
            if (headers.get("Set-Cookie") != null)
                return true;
        }
        return false;
    }

    @Override
    public ViewResult buildView(Transaction transaction, int index) {
        Fields headers = FieldsProvider.getHeaders(transaction, index);
        TreeTableModel model = buildCookieTree(SetCookie.parseSetCookieHeaders(headers));

        // Before each layout, the Name column is widened through ContainerUtils and the Value
        // column takes the remaining width. Only then does the normal layout run.
        table = new JTreeTable(model) {
            @Override
            public void doLayout() {
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.fitColumnToRemaining(this, 1);

                super.doLayout();
            }
        };
        // The hidden root with handles makes the Permanent and Session groups top-level rows. No
        // header row is shown.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setTableHeader(null);

        configureTable(table);
        DontShowAgainOption.expandTree(table.getTree(), true);
        return new ViewResult(table);
    }

    /**
     * A cookie counts as a session cookie only when it has neither Max-Age nor Expires; either one
     * makes it permanent. Each group node is added only if it holds at least one cookie, Permanent
     * before Session, so an empty list gives a root with no children.
     */
    protected TreeTableModel buildCookieTree(List<SetCookie> cookies) {
        List<SetCookie> permanentCookies = new ArrayList<SetCookie>();
        List<SetCookie> sessionCookies = new ArrayList<SetCookie>();
        for (Iterator<SetCookie> i = cookies.iterator(); i.hasNext();) {
            SetCookie cookie = i.next();
            boolean isSessionCookie = cookie.getMaxAge() == null && cookie.getExpires() == null;
            if (isSessionCookie)
                sessionCookies.add(cookie);
            else
                permanentCookies.add(cookie);
        }

        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        if (!permanentCookies.isEmpty()) {
            DefaultTreeTableNode node = new DefaultTreeTableNode("Permanent Cookies");
            addCookieNodes(node, permanentCookies);
            root.add(node);
        }
        if (!sessionCookies.isEmpty()) {
            DefaultTreeTableNode node = new DefaultTreeTableNode("Session Cookies");
            addCookieNodes(node, sessionCookies);
            root.add(node);
        }
        TreeTableRow model = new TreeTableRow(root);
        model.addColumn("Name");
        model.addColumn("Value");
        return model;
    }

    /**
     * Adds the click listener, then runs the base configuration. buildView reaches this override
     * through its configureTable call.
     */
    protected void configureTable(JTreeTable table) {
        table.addMouseListener(new TableClickListener(1, 0));
        super.configureTable(table);
    }

    private void addCookieNodes(DefaultTreeTableNode rootNode, List<SetCookie> cookies) {
        for (Iterator<SetCookie> i = cookies.iterator(); i.hasNext();) {
            SetCookie cookie = i.next();
            String value = cookie.getValue();
            // The cookie's node carries its value in the Value column. Attribute rows follow in a
            // fixed order: Expires, Max Age, Domain, Path, Secure, Http Only, Comment.
            DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[] { value });
            addOptionalNode(cookieNode, "Expires", cookie.getExpires());
            addOptionalNode(cookieNode, "Max Age", cookie.getMaxAge());
            addOptionalNode(cookieNode, "Domain", cookie.getDomain());
            addOptionalNode(cookieNode, "Path", cookie.getPath());
            // Secure and Http Only are flags, shown as a "true" row only when set and left out
            // otherwise.
            if (cookie.isSecure())
                addOptionalNode(cookieNode, "Secure", "true");
            if (cookie.isHttpOnly())
                addOptionalNode(cookieNode, "Http Only", "true");
            addOptionalNode(cookieNode, "Comment", cookie.getComment());
            CookieList extensionAttributes = cookie.getExtensionAttributes();
            // Extension attributes get their own Other attributes sub-branch. It is added whenever
            // the list object exists, even if that yields no rows.
            if (extensionAttributes != null) {
                DefaultTreeTableNode otherNode = new DefaultTreeTableNode("Other attributes");
                for (Iterator<NameValuePair> j = extensionAttributes.getCookies().iterator(); j.hasNext();)  {
                    NameValuePair nameValue =  j.next();
                    addOptionalNode(otherNode, nameValue.getName(), nameValue.getValue());
                }
                cookieNode.add(otherNode);
            }
            rootNode.add(cookieNode);
        }
    }

    /**
     * Skips null values, so absent attributes produce no row. An empty string still produces a
     * row.
     */
    private static void addOptionalNode(DefaultTreeTableNode node, String name, String value) {
        if (value != null)
            node.add(new DefaultTreeTableNode(name, new String[] { value }));
    }
}
