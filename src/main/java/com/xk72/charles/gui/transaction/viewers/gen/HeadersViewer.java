/*
 * Headers tab that lists a part's header fields as name/value rows in a headerless, gridless table
 * that allows row selection only. Both buildView and acceptsTransaction depend on the part having
 * headers. Search hits whose getWhere is 1 or 4 map to this tab. onSearchHit selects the cells
 * that cover the hit by replaying the table's text layout, in which each cell is followed by a
 * two-character separator once the offset is past zero.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public final class HeadersViewer extends AbstractScrollPaneTransactionViewer {
  /**
   * Set by buildView and read by onSearchHit, so a search hit can only be shown after a view has
   * been built.
   */
  private JTable table;
  
  @Override
  public final String getTitle() {
    return "Headers";
  }
  
  @Override
  public final int getCapabilities() {
    return 4;
  }
  
  @Override
  public final ViewResult buildView(Transaction transaction, int part) {
    Fields fields;
    if ((fields = FieldsProvider.getHeaders(transaction, part)) != null) {
      HeaderTableModel tableModel = new HeaderTableModel(fields);
      this.table = new JTable(tableModel) {
          @Override
          public void doLayout() {
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.fitColumnToRemaining(this, 1);
            super.doLayout();
          }
        };
      this.table.addMouseListener(new TableClickListener(1, 0));
      this.table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
      ContainerUtils.applyTableStyleOptions(this.table, EnumSet.of(TableOptions.NoStripes, TableOptions.CustomFont));
      this.table.setShowGrid(false);
      this.table.setTableHeader(null);
      this.table.setColumnSelectionAllowed(false);
      this.table.setRowSelectionAllowed(true);
      return new ViewResult(this.table);
    } 
    return null;
  }


  @Override
  public final boolean acceptsTransaction(Transaction transaction, int part) {
    if (FieldsProvider.getHeaders(transaction, part) != null) {
      return true;
    }
    return false;
  }


  @Override
  public final Integer getHitIndex(ModelNodeHit hit) {
    if (hit.getWhere() == 1 || hit.getWhere() == 4)
      return new Integer(0); 
    return null;
  }


  @Override
  public final int getTabOrder() {
    return 80;
  }


  @Override
  public final void onSearchHit(ModelNodeHit hit) {
    // i is the character offset at which the current cell starts in the concatenated text.
    int i = 0;
    this.table.grabFocus();
    boolean selecting = false;
    TableModel tableModel = this.table.getModel();
    // Walks the cells in text order, summing their lengths to locate the hit's character range
    for (int row = 0; row < tableModel.getRowCount(); row++) {
      for (int column = 0; column < tableModel.getColumnCount(); column++) {
        Object object = tableModel.getValueAt(row, column);

        // j is the offset just past this cell; a null cell counts as zero characters.
        int j = i + ((object == null) ? 0 : object.toString().length());
        // The first cell that ends past the hit start begins the selection, and later cells extend
        // it while they start at or before the hit end. Example: with cells Host at 0 to 4 and
        // x.org at 6 to 11 and a hit from 7 to 9, Host ends at 4, which is not past 7, so it is
        // skipped; x.org ends at 11, which is past 7, so it is selected; the next cell starts at
        // 13, after 9, so it is not added.
        if ((!selecting && j > hit.getStart()) || (selecting && i <= hit.getEnd())) {
          this.table.changeSelection(row, column, false, selecting);
          selecting = true;
        }
        i = j;
        // The separator of 2 is added only after the running offset passes zero, so empty cells at
        // the very start add nothing.
        if (j > 0)
          i += 2;
      }
    }
  }

  /**
   * One row a header field: its name and its value, in the order they were received.
   */
  static class HeaderTableModel extends AbstractTableModel {
    private final Fields fields;

    HeaderTableModel(Fields fields) {
      this.fields = fields;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public int getRowCount() {
      return this.fields.getFieldCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Column 0 gives the field name and any other column gives the field value, both looked up
      // by the row as the field index.
      return column == 0 ? this.fields.getFieldName(row) : this.fields.getFieldValue(row);
    }
  }
}
