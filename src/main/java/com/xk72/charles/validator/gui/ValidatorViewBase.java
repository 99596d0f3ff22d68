/*
 * Base frame with one content panel supplied by subclasses. It takes either an array of model
 * nodes or a single node, and has one View menu item, overview, on the shortcut key with 1.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.gui.transaction.general.NodeDetailPanel;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * <p>Base frame that shows a single content panel for one or more model
 * nodes.</p>
 */
public abstract class ValidatorViewBase extends AbstractTabbedModelViewFrame {
  protected ValidatorViewBase(NodeSelectionListener navigator) {
    super(navigator);

    // createContentPanel runs inside this constructor, so a subclass's implementation runs before
    // that subclass's own fields are set.
    addPanel(createContentPanel());
  }

  protected abstract NodeDetailPanel createContentPanel();

  @Override
  protected final void setModel(Object object) {
    if(object instanceof ModelNode[]) {
      setNodes((ModelNode[])object);
    } else {
      // Any other object is wrapped as a one-node array; an object that is not a ModelNode throws
      // ClassCastException.
      setNodes(new ModelNode[] { (ModelNode)object });
    }
  }

  @Override
  protected final void populateMenu(ViewMenu menu) {
    JMenuItem item2 = menu.add(overviewAction);
    item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
  }
}
