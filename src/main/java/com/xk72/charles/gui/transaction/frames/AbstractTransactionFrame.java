/*
 * Base for tabbed frames that show one or more model nodes. The constructor adds the first tab
 * from the subclass's getPrevious(), then builds the actions and the layout. setModel turns a
 * single node or an array into an array for setNodes, and populateMenu binds the overview, summary
 * and details actions to shortcuts 1 to 3.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class AbstractTransactionFrame extends AbstractTabbedModelViewFrame
{
  protected abstract DetailViewModel getPrevious();

  public AbstractTransactionFrame(NodeSelectionListener nodeSelectionListener)
  {
    super(nodeSelectionListener);

    // getPrevious() runs inside the superclass constructor chain, before subclass fields are
    // initialised, so implementations must not depend on instance state.
    addPanel(getPrevious());

    createActions();
    createLayout();
  }

  @Override
  protected final void setModel(Object model)
  {
    // A model that is not an array is cast to ModelNode, so any other type throws
    // ClassCastException; a lone node becomes a one-element array.
    if (model instanceof ModelNode[])
      setNodes((ModelNode[]) model);
    else
      setNodes(new ModelNode[] { (ModelNode) model });
  }

  /**
   * Encapsulate the creation of menu items on the "View" menu for this frame and the actions that are attached to them.
   *
   * @param menu the top-level menu to populate.
   */
  @Override
  protected final void populateMenu(ViewMenu menu)
  {
    JMenuItem mi = menu.add(overviewAction);
    // The modifier comes from the platform menu shortcut mask, so this is Command+1 on macOS and
    // Ctrl+1 elsewhere.
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(summaryAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(detailsAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
  }
}
