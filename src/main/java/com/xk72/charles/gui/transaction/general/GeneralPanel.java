/*
 * Shows a detail model's tree as a tree table inside a scroll pane, which getComponent returns as
 * the panel's view. New nodes pass first to the superclass and then to the model; clear resets the
 * superclass and then refreshes the model.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;

public class GeneralPanel extends TreeTableViewPanel
{
  private final DetailViewModel model;
  private final JScrollPane scrollPane;
  public JTreeTable treeTable;

  public GeneralPanel(DetailViewModel model)
  {
    this.model = model;
    treeTable = new JTreeTable(model.getTreeModel())
    {
      // The first column keeps its width; the others are packed
      @Override
      public void doLayout()
      {
        // Starts at 1 so column 0 is never widened, and maps each view column to its model index
        // so the right column is sized even after columns are reordered.
        for (int column = 1; column < getColumnCount(); column++)
        {
          ContainerUtils.growColumnWidth(this, getColumnModel().getColumn(column).getModelIndex(), 5);
        }
        // Widths are grown before the superclass lays out, so this same pass uses them.
        super.doLayout();
      }
    };
    UIUtils.styleTreeTable(treeTable);
    this.scrollPane = createScrollPane(treeTable);
  }

  @Override
  public final Component getComponent()
  {
    return scrollPane;
  }

  @Override
  public void setNodes(ModelNode[] modelNodes)
  {
    super.setNodes(modelNodes);
    // The model receives the same array the superclass just got, so both describe the same
    // selection.
    model.setNodes(modelNodes);
  }

  @Override
  public final void clear()
  {
    super.clear();
    // Refreshing after the superclass clears lets the table show the model's current state.
    model.refresh();
  }

}
