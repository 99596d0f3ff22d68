/*
 * Cookies tab for a transaction part. It accepts a part only when its headers include a Cookie
 * field, parses those headers into a cookie list, and shows the cookies in a name/value table that
 * passes a fixed state key to MemoryJTable. The model comes from createModel, which subclasses can
 * override. The layout grows every column except the last and stretches the last column over the
 * remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableRowSorter;
import javax.swing.table.AbstractTableModel;

public class CookieViewer extends AbstractScrollPaneTransactionViewer {
  protected JTable table;
   
  @Override
  public final String getTitle() { return "Cookies"; }
  
  @Override
  public final int getCapabilities() {
    return 4;
  }
  
  @Override
  public final int getTabOrder() {
    // Tab order 70 sits between Raw at 0 and Headers at 80.
    return 70;
  }
  
  @Override
  public final boolean acceptsTransaction(Transaction transaction, int part) {
    Fields fields;
    if ((fields = FieldsProvider.getHeaders(transaction, part)) != null) {
      // Only the Cookie field is checked, so a part that carries only other cookie-related headers
      // is not accepted.
      if (fields.get("Cookie") != null)
        return true; 
    } else {
      return false;
    } 
    return false;
  }

  
  @Override
  public ViewResult buildView(Transaction transaction, int part) {
    Fields fields;
    // This relies on acceptsTransaction having found headers for this part, because the headers go
    // to parseCookieHeaders without a null check here.
    CookieTableModel cookieTableModel = createModel(Cookie.parseCookieHeaders(fields = FieldsProvider.getHeaders(transaction, part)));
    // With the two-column model this is 1: column 0 is grown and column 1 takes the remaining
    // width.
    final int fixedColumnCount = cookieTableModel.getColumnCount() - 1;
    this.table = new MemoryJTable(cookieTableModel, new TableRowSorter<>(cookieTableModel), "CookieViewer.TABLE_COLUMN_STATES") {
        
        @Override
        protected void layoutColumns() {
          for (int i = 0; i < fixedColumnCount; i++)
            ContainerUtils.growColumnWidth(this, i, 5); 
          ContainerUtils.fitColumnToRemaining(this, fixedColumnCount);
          super.doLayout();
        }
      };
    configureTable(this.table);
    this.table.addMouseListener(new TableClickListener(1, 0));
    return new ViewResult(this.table, null, this.table.getTableHeader());
  }
  
  /**
   * Factory hook for the table model; an override changes what buildView shows, while the layout
   * still treats the model's last column as the one that stretches.
   */
  protected CookieTableModel createModel(List<Cookie> cookies) {
    return new CookieTableModel(cookies);
  }

  /**
   * Table model over a cookie list with one row per cookie, showing the name in column 0 and the
   * value in any other column; it keeps the list as given.
   */
  public static class CookieTableModel extends AbstractTableModel {
    private final List<Cookie> cookies;

    public CookieTableModel(List<Cookie> cookies) {
      this.cookies = cookies; }

    public List<Cookie> getCookies() {
      return this.cookies;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return String.class;
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0)
        return "Name"; 
      return "Value";
    }

    @Override
    public int getRowCount() {
      return this.cookies.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
      if (column == 0)
        return this.cookies.get(row).getName(); 
      return this.cookies.get(row).getValue();
    }
  }
}
