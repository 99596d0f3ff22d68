/*
 * Backs a two-column tree table over a cookie list that the caller can change: the root's children
 * are the list's SetCookie objects, and each cookie has seven property rows that getChild builds
 * anew on every call. Column 0 is the tree column holding names and column 1 holds values. Column
 * -1 is not displayed and returns the cookie a row belongs to. Insertions and removals change the
 * shared list first, then fire a tree event with the affected index, then mark the editor changed,
 * so listeners see the list already updated.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.lib.cookies.CookieList;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

/**
 * Tree-table model whose root children are the cookies in the list, each with seven property rows.
 * Edits change the SetCookie objects and the list directly, and every change marks the owning editor
 * through SetCookieEditor.markCookiesChanged(owner, true).
 */
public final class CookieTableModel extends AbstractTreeTableModel {
  private List<SetCookie> cookies;
  private SetCookieEditor owner;

  CookieTableModel(SetCookieEditor owner, List cookies) {
    // The root is a bare placeholder object that getChildCount and getChild recognise by identity;
    // because it is neither a SetCookie nor a CookieProperty, it never matches the other branches.
    super(new Object());
    this.owner = owner;
    // The list reference is stored as given, so inserts and removals here act on the caller's
    // list.
    this.cookies = cookies;
  }

  private List<SetCookie> getCookies() {
    return cookies;
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public String getColumnName(int column) {
    if (column == 0) {
      return "Name";
    } else {
      return "Value";
    }
  }

  @Override
  public Class<?> getColumnClass(int column) {
    if (column == 0) {
      return TreeTableModel.class;
    } else {
      return Object.class;
    }
  }

  @Override
  public Object getValueAt(Object node, int column) {
    if (node instanceof SetCookie) {
      switch (column) {
        // Column -1 gives the owning cookie for any row: a cookie row returns itself and a
        // property row returns its cookie field.
        case -1:
          return node;

        case 0:
          return ((SetCookie) node).getName();

        case 1:
          return ((SetCookie) node).getValue();
      }
    } else if (node instanceof CookieProperty) {
      switch (column) {
        case -1:
          return ((CookieProperty) node).cookie;

        case 0:
          return ((CookieProperty) node).getName();

        case 1:
          return ((CookieProperty) node).getValue();
      }
    }

    return null;
  }

  @Override
  public int getChildCount(Object node) {
    if (node == root) {
      return cookies.size();
    } else if (node instanceof SetCookie) {
      // Must match the seven cases in getChild, so adding a property row means changing both
      // places.
      return 7;
    } else if (node instanceof CookieProperty) {
      return 0;
    } else {
      return 0;
    }
  }

  @Override
  public Object getChild(Object node, int index) {
    if (node == root) {
      // Root children map one-to-one onto list positions, so list order is display order.
      return cookies.get(index);
    } else if (node instanceof SetCookie) {
      switch (index) {
        case 0:
          // A new node is built on each call, so two calls for the same row return distinct
          // objects.
          return new CookieExpiresProperty(this, (SetCookie) node, "Expires");

        case 1:
          return new CookieMaxAgeProperty(this, (SetCookie) node, "Max Age");

        case 2:
          return new DomainCookieNode(this, (SetCookie) node, "Domain");

        case 3:
          return new CookiePathProperty(this, (SetCookie) node, "Path");

        case 4:
          return new BooleanCookieProperty(this, (SetCookie) node, "Secure");

        case 5:
          return new HttpOnlyCookieNode(this, (SetCookie) node, "Http Only");

        case 6:
          return new CommentCookieNode(this, (SetCookie) node, "Comment");

        default:
          break;
      }
    }
    // Indexes outside 0 to 6, and any child request on a property row, give null.
    return null;
  }

  private static String nullIfEmpty(String s) {
    return (s == null || s.isEmpty()) ? null : s;
  }

  private static String emptyIfNull(String s) {
    return (s == null) ? "" : s; //$NON-NLS-1$
  }

  @Override
  public boolean isCellEditable(Object node, int column) {
    // A cookie row is editable in every column, while a property row accepts edits only in the
    // value column.
    if (node instanceof SetCookie) {
      return true;
    } else if (node instanceof CookieProperty && column == 1) {
      return true;
    }
    return false;
  }

  @Override
  public void setValueAt(Object value, Object node, int column) {
    try {
      if (node instanceof SetCookie) {
        // The cast assumes that edits to a cookie row arrive as strings.
        String s = (String) value;
        if (column == 0) {
          ((SetCookie) node).setName(s);
        } else if (column == 1) {
          ((SetCookie) node).setValue(s);
        }
      } else if (node instanceof CookieProperty) {
        if (column == 1) {
          ((CookieProperty) node).setValue(value);
        }
      }

      // This is reached only when no IllegalCookieValueException was thrown, so a rejected name or
      // value shows an error and does not mark the editor changed.
      SetCookieEditor.markCookiesChanged(owner, true);

    } catch (IllegalCookieValueException e) {
      CharlesContext.getInstance().error(String.format("Illegal Cookie Value '%s' - %s", //$NON-NLS-1$
        e.getValue(), e.getReason()));
    }
  }

  public Object addCookie() {
    // Appending passes the current size as the index; for an empty list the new cookie lands at 0.
    return insertCookie(cookies.size());
  }

  private Object insertCookie(int index) {
    // Each new cookie starts with the name new_cookie, an empty value and its own new CookieList.
    SetCookie cookie = new SetCookie("new_cookie", "", new CookieList()); //$NON-NLS-1$ //$NON-NLS-2$
    cookies.add(index, cookie);

    // The event names the root as parent and gives the index just filled, so the tree's row
    // positions match the list.
    fireNodesInserted(this, new Object[]{root}, new int[]{index}, new Object[]{cookie});
    SetCookieEditor.markCookiesChanged(owner, true);
    return cookie;
  }

  public Object insertCookieAfter(SetCookie cookie) {
    // indexOf gives -1 for a cookie not in the list, so the insert then happens at -1 + 1 = 0, the
    // front.
    return insertCookie(cookies.indexOf(cookie) + 1);
  }

  public Object insertCookieBefore(SetCookie cookie) {
    // Inserting at the cookie's own index pushes it down one place; with the cookie at 2, the new
    // one takes 2 and the old one moves to 3.
    return insertCookie(cookies.indexOf(cookie));
  }

  public void removeCookie(SetCookie cookie) {
    int index = cookies.indexOf(cookie);
    if (index >= 0) {
      cookies.remove(index);
    }

    fireNodesRemoved(this, new Object[]{root}, new int[]{index}, new Object[]{cookie});
    SetCookieEditor.markCookiesChanged(owner, true);
  }

  /**
   * These static forwarders give other classes access to the private helpers; the model argument
   * is not used.
   */
  static String emptyIfNull(CookieTableModel model, String s) {
    return emptyIfNull(s);
  }

  static String nullIfEmpty(CookieTableModel model, String s) {
    return nullIfEmpty(s);
  }

  /**
   * The byte argument is ignored, and this constructor behaves exactly like the two-argument one.
   */
  CookieTableModel(SetCookieEditor owner, List cookies, byte b) {
    this(owner, cookies);
  }
}
