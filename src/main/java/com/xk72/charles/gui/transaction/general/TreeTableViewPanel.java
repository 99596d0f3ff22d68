/*
 * Base for panels that show model nodes in a scrolling tree table. createScrollPane applies a
 * fixed tree-table setup with no table options, wraps the table in a borderless scroll pane and
 * attaches popup listeners. The panel stores the nodes it is given, always reports that it can be
 * shown, and titles itself Overview unless a subclass overrides getTitle.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.model.ModelNode;

import java.util.EnumSet;

import javax.swing.JScrollPane;

public abstract class TreeTableViewPanel implements ModelNodeView
{
  // members

  public ModelNode[] nodes;

  // table setup

  protected final JScrollPane createScrollPane(JTreeTable treeTable)
  {
    EnumSet<TableUtils.TableOptions> options = EnumSet.noneOf(TableUtils.TableOptions.class);
    return configureTable(treeTable, options);
  }

  private JScrollPane configureTable(JTreeTable table, EnumSet<TableUtils.TableOptions> tableOptions)
  {
    ContainerUtils.applyTableStyleOptions(table, tableOptions);

    DontShowAgainOption.setExpandedToDepth(table.getTree(), true, 1);

    UIUtils.setFillsViewport(table);
    table.getTree().setRootVisible(false);
    // With the root hidden, root handles give the top-level nodes expand controls.
    table.getTree().setShowsRootHandles(true);
    table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(true);
    table.setShowVerticalLines(false);

    table.addMouseListener(new TableClickListener(1, 0));

    final JScrollPane scroller = new JScrollPane(table);
    UIUtils.removeBorder(scroller);

    // The scroll pane keeps a reference to this panel as a client property, so code that holds
    // only the component can reach the panel.
    scroller.putClientProperty("myClientProperty", this);
    // Popup listeners go on both the scroll pane and the table, so clicks on empty viewport space
    // and clicks on rows are both handled.
    scroller.addMouseListener(new TransactionPopupListener(this));
    table.addMouseListener(new TransactionPopupListener(this));

    return scroller;
  }

  // Implementation of the ModelNodeView interface

  @Override
  public final boolean canShow()
  {
    return true;
  }

  @Override
  public void setNodes(ModelNode[] nodes)
  {
    // Stores the caller's array reference itself, so later changes to that array show through
    // here.
    this.nodes = nodes;
  }

  @Override
  public void clear()
  {
    // After clear() the nodes field is null, not an empty array, so readers must check for
    // null.
    this.nodes = null;
  }

  @Override
  public String getTitle()
  {
    return "Overview";
  }
}
