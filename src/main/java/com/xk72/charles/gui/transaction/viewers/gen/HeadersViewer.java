package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TableUtils$TableOptions;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;
import com.xk72.charles.gui.transaction.viewers.lib.TransactionViewer2;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Headers as a name/value grid without a header row or grid lines; priority 80.
 */
public final class HeadersViewer extends TransactionViewer2 {
  private JTable table;
  
  @Override
  public final String getTitle() {
    return "Headers";
  }
  
  @Override
  public final int getMinColumns() {
    return 4;
  }
  
  @Override
  public final MacOSIntegrationRegistry buildViewer(Transaction transaction, int part) {
    Fields fields;
    if ((fields = FieldsProvider.getFields(transaction, part)) != null) {
      HeadersViewer$HeaderTableModel tableModel = new HeadersViewer$HeaderTableModel(fields);
      this.table = new JTable(tableModel) {
          @Override
          public void doLayout() {
            ContainerUtils.setColumnWidth(this, 0, 5);
            ContainerUtils.setFlexColumn(this, 1);
            super.doLayout();
          }
        };
      this.table.addMouseListener(new TableClickListener(1, 0));
      this.table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
      ContainerUtils.applyOptions(this.table, EnumSet.of(TableUtils$TableOptions.NoStripes, TableUtils$TableOptions.CustomFont));
      this.table.setShowGrid(false);
      this.table.setTableHeader(null);
      this.table.setColumnSelectionAllowed(false);
      this.table.setRowSelectionAllowed(true);
      return new MacOSIntegrationRegistry(this.table);
    } 
    return null;
  }


  @Override
  public final boolean canView(Transaction transaction, int part) {
    if (FieldsProvider.getFields(transaction, part) != null) {
      return true;
    }
    return false;
  }


  @Override
  public final Integer findHitScore(ModelNodeHit hit) {
    // Headers claim hit locations 1 and 4; others return null.
    if (hit.getWhere() == 1 || hit.getWhere() == 4)
      return new Integer(0); 
    return null;
  }


  @Override
  public final int getPriority() {
    return 80;
  }


  @Override
  public final void selectHit(ModelNodeHit hit) {
    // Running character offset across cells, counted as if the table were text with two separator
    // characters after each non-empty prefix.
    int i = 0;
    this.table.grabFocus();
    boolean selecting = false;
    TableModel tableModel = this.table.getModel();
    // Walks the cells in text order, summing their lengths to locate the hit's character range
    for (int row = 0; row < tableModel.getRowCount(); row++) {
      for (int column = 0; column < tableModel.getColumnCount(); column++) {
        Object object = tableModel.getValueAt(row, column);

        // j is the offset just past this cell; for example, cells "Host" and "a.com" span 0-4 and
        // then 6-11.
        int j = i + ((object == null) ? 0 : object.toString().length());
        // The first cell ending after the hit start starts the selection; later cells extend it
        // while they begin at or before the hit end.
        if ((!selecting && j > hit.getStart()) || (selecting && i <= hit.getEnd())) {
          this.table.changeSelection(row, column, false, selecting);
          selecting = true;
        }
        i = j;
        // Separators are only counted once some text has been seen, so leading empty cells add no
        // offset.
        if (j > 0)
          i += 2;
      }
    }
  }
}
