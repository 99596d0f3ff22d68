/*
 * Abstract base for detail views that turn a set of model nodes into a tree table model.
 * Subclasses supply the nodes, refresh and the model, and share one formatter for time ranges and
 * single dates.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelNode;

import java.util.Date;

public abstract class DetailViewModel
{
  protected final BaseFlag formatter = new NumberFormatter();

  public abstract void refresh();

  public abstract TreeTableModel getTreeModel();

  public abstract void setNodes(ModelNode[] nodes);

  protected final String formatTimeRange(long startTime, long endTime)
  {
    return formatter.formatRange(startTime, endTime);
  }

  protected final String formatTime(Date date)
  {
    return formatter.formatDate(date);
  }
}
