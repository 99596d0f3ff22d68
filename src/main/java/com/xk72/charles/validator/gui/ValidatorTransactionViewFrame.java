package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ModelNodeHitListener;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * <p>Frame showing a validator transaction: a tab with its validation
 * messages, followed by the request and response tabs.</p>
 *
 * @see TransactionViewPanel
 * @see ValidatorMessageViewer
 */
public final class ValidatorTransactionViewFrame extends AbstractTabbedModelViewFrame {
  final ValidatorMessageViewer messageViewer;
  final TransactionViewPanel   transactionTabs;

  /**
   * The current left and right panels are read each time an action fires rather than kept in a
   * field.
   */
  private final AbstractAction requestAction = new AbstractAction("Request") {
    public void actionPerformed(ActionEvent event) {
      tabbedPane.setSelectedComponent(transactionTabs.getCurrentLeftPanel().getComponent());
    }
  };

  private final AbstractAction responseAction = new AbstractAction("Response") {
    public void actionPerformed(ActionEvent event) {
      tabbedPane.setSelectedComponent(transactionTabs.getCurrentRightPanel().getComponent());
    }
  };

  private AbstractAction validatorAction = new AbstractAction("Validator") {
    public void actionPerformed(ActionEvent event) {
      tabbedPane.setSelectedComponent(messageViewer.getComponent());
    }
  };

  public ValidatorTransactionViewFrame(NodeSelectionListener navigator) {
    super(navigator);

    // The validation tab is added first, so it comes before the request and response tabs that
    // ValidatorTransactionTab puts on the same pane.
    messageViewer = new ValidatorMessageViewer(new ValidatorTransactionViewer(), navigator);
    tabbedPane.add(messageViewer.getTitle(), messageViewer.getComponent());

    // Passing this lets afterLayoutUpdate call back into refreshLayout.
    transactionTabs = new ValidatorTransactionTab(this, tabbedPane);
  }

  @Override
  public final boolean accepts(Object object) {
    return object instanceof ValidatorTransaction;
  }

  /**
   * Shows the hit's node and selects the request or response tab that holds
   * the hit's location.
   */

  public final void showHit(ModelNodeHit hit) {
    setContent(hit.getNode());

    // Locations 1, 2 and 16 go to the request side. Locations 4 and 8 go to the response side,
    // including the message hits built by ValidatorMessageViewer. Any other location shows the
    // node without changing tabs.
    switch(hit.getWhere()) {
      case 1:
      case 2:
      case 16:
      {
        ModelNodeHitListener panel = transactionTabs.getCurrentLeftPanel();
        tabbedPane.setSelectedComponent(panel.getComponent());
        panel.onHit(hit);
        break;
      }
      case 4:
      case 8:
      {
        ModelNodeHitListener panel = transactionTabs.getCurrentRightPanel();
        tabbedPane.setSelectedComponent(panel.getComponent());
        panel.onHit(hit);
        break;
      }
    }
  }

  @Override
  protected final void populateMenu(ViewMenu menu) {
    // Shortcuts 1 to 3 follow the tab order: validation, request, response.
    JMenuItem item2 = menu.add(validatorAction);
    item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    JMenuItem item1 = menu.add(requestAction);
    item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    JMenuItem item0 = menu.add(responseAction);
    item0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
  }

  @Override
  public final void refresh() {
    super.refresh();
    // Also empties the validation tab's node list.
    messageViewer.clear();
  }

  @Override
  public final void modelDescendantChanged(ModelEvent event) {
    /* changes to descendants need no update here */
  }

  @Override
  protected final void setModel(Object object) {
    // Always wraps the object as a single node, so an array or other non-ModelNode object throws
    // ClassCastException. The request and response tabs show the validated transaction itself.
    ModelNode node = (ModelNode)object;
    if(tabbedPane.getSelectedComponent() != messageViewer.getComponent()) {
      node = ((ValidatorTransaction)node).getSource();
    }
    setNodes(new ModelNode[] { node });
  }

  @Override
  public final boolean isReady() {
    // Ready needs both the inherited check and the validation tab's canShow to pass.
    if(!super.isReady()) {
      return false;
    }
    return messageViewer.canShow();
  }
}
