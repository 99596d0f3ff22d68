/*
 * Tabbed frame for a single Transaction, with an overview tab, request and response panels managed
 * by transactionPanels, an optional WebSocket messages tab and a notes tab. setModel stores the
 * transaction, shows or hides the WebSocket tab from the transaction's flag, then passes it on as
 * a one-node array. isReady and refresh clear highlights, notes and WebSocket messages between
 * transactions, and showHit sends a find hit to the left or right panel by its location code. The
 * View menu gets six shortcut-bound tab actions plus view-as-type submenus.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ModelNodeHitListener;
import com.xk72.charles.gui.transaction.NotesPanel;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.general.TransactionOverviewPanel;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketMessagesViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class TransactionViewFrame extends AbstractTabbedModelViewFrame
{
  // members

  final TransactionViewPanel transactionPanels;
  NotesPanel notesPanel;
  /**
   * volatile so that reads from other threads see the transaction most recently assigned by
   * setModel.
   */
  volatile Transaction transaction;
  private WebSocketMessagesViewer webSocketViewer;

  private final AbstractAction notesAction = new ShowNotesTabAction(this, "Notes");

  private final AbstractAction requestAction = new ShowRequestTabAction(this, "Request");

  private final AbstractAction responseAction = new ShowResponseTabAction(this, "Response");

  // constructors

  public TransactionViewFrame(NodeSelectionListener nodeSelectionListener)
  {
    super(nodeSelectionListener);
    addPanel(new TransactionOverviewPanel());
    transactionPanels = new ViewFrameTabAction(this, tabbedPane);
    webSocketViewer = new WebSocketMessagesViewer();

    createActions();
    createLayout();

    // The notes tab is added after createLayout, so it is appended after the tabs that exist at
    // that point.
    createNotesPanel();
  }

  @Override
  public final boolean accepts(Object model)
  {
    return model instanceof Transaction;
  }

  /**
   * Sets whether the request and response headers and bodies are shown combined.
   *
   * @param viewMode 1 always combines them; any other mode follows the user interface configuration.
   */
  public final void setViewMode(int viewMode)
  {
    if (viewMode == 1) // forced for this type of view
      transactionPanels.setCombineHeadersAndBody(true);
    else
    {
      boolean wantCombined = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody();
      transactionPanels.setCombineHeadersAndBody(wantCombined);
    }
  }

  // private methods

  private void createWebSocketPanel()
  {
    webSocketViewer = new WebSocketMessagesViewer();
  }

  private void setWebSocketVisible(boolean visible)
  {
    // indexOfComponent gives -1 when the tab is absent, so a missing tab that should be visible is
    // inserted, a present tab that should be hidden is removed, and repeated calls with the same
    // flag change nothing.
    int index = tabbedPane.indexOfComponent(webSocketViewer.getComponent());
    if (index < 0)
    {
      if (visible)
      {
        // insert the panel at the position of the previous panel
        int overviewPanelIndex = tabbedPane.indexOfComponent(overviewPanel.getComponent());
        // Inserting at the overview's index puts the WebSocket tab in front of the overview, which
        // shifts one place right.
        tabbedPane.add(webSocketViewer.getComponent(), webSocketViewer.getTitle(), overviewPanelIndex);
      }
    }
    else
    {
      if (!visible)
        tabbedPane.remove(index);
    }
  }

  private void createNotesPanel()
  {
    notesPanel = new NotesPanel();
    tabbedPane.add(notesPanel.getComponent(), notesPanel.getTitle());
  }

  public final void showHit(ModelNodeHit hit)
  {
    ModelNodeHitListener panelToSelect = null;
    // Location codes 1, 2 and 16 go to the left panel, and 4 and 8 go to the right panel; the tab
    // holding that panel is selected before onHit so the hit appears in a visible tab.
    switch (hit.getWhere())
    {
      case 1:
      case 2:
      case 16:
      {
        panelToSelect = transactionPanels.getCurrentLeftPanel();
        break;
      }
      case 4:
      case 8:
      {
        panelToSelect = transactionPanels.getCurrentRightPanel();
        break;
      }
    }
    tabbedPane.setSelectedComponent(panelToSelect.getComponent());
    panelToSelect.onHit(hit);
  }

  // overrides

  @Override
  public final void refresh()
  {
    // The superclass refresh runs first, then the state this frame adds: highlights, notes and
    // WebSocket messages.
    super.refresh();
    transactionPanels.clearHighlights();
    notesPanel.clear();
    webSocketViewer.clear();
  }

  @Override
  public final boolean isReady()
  {
    // A true result therefore always comes with a refresh(), so callers should not call isReady
    // just to query readiness.
    if (!super.isReady())
      return false;
    // The highlights, notes and WebSocket messages are cleared only once the superclass accepts
    // the change.
    refresh();
    return true;
  }

  @Override
  protected final void setModel(Object model)
  {
    // The cast relies on accepts() having been checked. Boolean.TRUE.equals treats a null
    // WebSocket flag as false, which hides the tab.
    transaction = (Transaction) model;
    setWebSocketVisible(Boolean.TRUE.equals(transaction.getWebSocket()));
    setNodes(new ModelNode[] { transaction });
  }

  /**
   * Encapsulate the creation of menu items on the "View" menu for this frame and the actions that are attached to them.
   *
   * @param menu the top-level menu to populate.
   */
  @Override
  protected final void populateMenu(ViewMenu menu)
  {
    // Shortcuts 1 to 6 follow menu order: overview, request, response, summary, details, notes.
    // Summary is 4 here but 2 in AbstractTransactionFrame.
    JMenuItem mi = menu.add(overviewAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(requestAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(responseAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(summaryAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(detailsAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mi = menu.add(notesAction);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    menu.addSeparator();

    // One supplier tied to this frame is shared by both the request and response view-as-type
    // submenus.
    FrameTransactionSupplier supplier = new FrameTransactionSupplier(this);
    menu.add(ViewAsTypeMenu.createRequestViewMenu(supplier));
    menu.add(ViewAsTypeMenu.createResponseViewMenu(supplier));
  }
}
