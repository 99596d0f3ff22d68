package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
import com.xk72.charles.gui.transaction.viewers.lib.TransactionViewer2;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

/**
 * Lists request cookies by name and value; priority 70.
 */
public class CookieViewer extends TransactionViewer2 {
  protected JTable table;
   
  @Override
  public final String getTitle() { return "Cookies"; }
  
  @Override
  public final int getMinColumns() {
    return 4;
  }
  
  @Override
  public final int getPriority() {
    return 70;
  }
  
  @Override
  public final boolean canView(Transaction transaction, int part) {
    Fields fields;
    if ((fields = FieldsProvider.getFields(transaction, part)) != null) {
      // Only a "Cookie" header counts, so a response carrying only Set-Cookie is not viewable
      // here.
      if (fields.get("Cookie") != null)
        return true; 
    } else {
      return false;
    } 
    return false;
  }

  
  @Override
  public MacOSIntegrationRegistry buildViewer(Transaction transaction, int part) {
    Fields fields;
    CookieViewer$CookieTableModel cookieTableModel = createModel(Cookie.parseCookieHeaders(fields = FieldsProvider.getFields(transaction, part)));
    // All columns but the last are kept narrow and the last flexes; with the two-column model that
    // is column 0 fixed, column 1 flexible.
    final int fixedColumnCount = cookieTableModel.getColumnCount() - 1;
    this.table = new MemoryJTable(cookieTableModel, new TableRowSorter<>(cookieTableModel), "CookieViewer.TABLE_COLUMN_STATES") {
        
        @Override
        protected void layoutColumns() {
          for (int i = 0; i < fixedColumnCount; i++)
            ContainerUtils.setColumnWidth(this, i, 5); 
          ContainerUtils.setFlexColumn(this, fixedColumnCount);
          // Calls super.doLayout after sizing so the widths set above take effect.
          super.doLayout();
        }
      };
    configureTable(this.table);
    // The layout and column states persist under the key above, so renaming it loses saved widths.
    this.table.addMouseListener(new TableClickListener(1, 0));
    return new MacOSIntegrationRegistry(this.table, null, this.table.getTableHeader());
  }
  
  /**
   * Subclasses override this to supply a model with different columns; the layout adapts to its
   * column count.
   */
  protected CookieViewer$CookieTableModel createModel(List<Cookie> cookies) {
    return new CookieViewer$CookieTableModel(cookies);
  }
}
