/*
 * Frame with one Compose tab for editing the working transaction of an EditableTransaction and
 * then running it. setModel loads that transaction into a combined request panel. The Cancel,
 * Revert and Execute buttons pass the frame to DeleteTransactionAction, RevertTransactionAction
 * and ExecuteTransactionAction, and each of these reads the frame's current content.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.session.TransactionSearchFilter;
import com.xk72.charles.gui.transaction.CombinedRequestPanel;
import com.xk72.charles.gui.transaction.CombinedViewPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelEvent;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public final class ComposeTransactionFrame extends AbstractTabbedModelViewFrame {

  final CombinedViewPanel viewPanel;

  private final JPanel composePanel;

  public ComposeTransactionFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);

    final List transactionEditors = TransactionSearchFilter.requestEditors();

    // The first request editor is the one shown at first, so requestEditors must return a
    // non-empty list or get(0) throws.
    viewPanel = new CombinedRequestPanel(transactionEditors, TransactionSearchFilter.requestBodyEditors(), (TransactionViewer) transactionEditors.get(0), true);

    composePanel = new JPanel(LayoutFactory.layout(null, false, false));
    composePanel.add(viewPanel.getComponent(), "push, grow");

    final JPanel buttonPanel = new JPanel(new MigLayout("center,ins 0", "[]", "[]"));
    JButton cancelButton = new JButton("Cancel");
    JButton revertButton = new JButton("Revert");
    JButton executeButton = new JButton("Execute");

    // MigLayout's tag constraints let the buttons follow the platform's button-order convention,
    // with Execute as the finish button.
    buttonPanel.add(cancelButton, "tag cancel, split");
    buttonPanel.add(revertButton, "tag cancel");
    buttonPanel.add(executeButton, "tag finish");

    composePanel.add(buttonPanel);

    tabbedPane.add(composePanel, "Compose");

    cancelButton.addActionListener(new DeleteTransactionAction(this));
    revertButton.addActionListener(new RevertTransactionAction(this));
    executeButton.addActionListener(new ExecuteTransactionAction(this));
    // Allows Execute to be made the root pane's default button.
    executeButton.setDefaultCapable(true);
  }

  @Override
  public final boolean accepts(Object candidate) {
    return candidate instanceof EditableTransaction;
  }

  @Override
  protected final void populateMenu(ViewMenu viewMenu) {
  }

  @Override
  protected final void setModel(Object content) {
    EditableTransaction editableTransaction = (EditableTransaction) content;
    viewPanel.setTransaction(editableTransaction.getTransaction(), 1);
  }

  @Override
  public final boolean isReady() {
    // The frame is ready only when the base check passes and the view panel reports that it can
    // show.
    if (!super.isReady()) {
      return false;
    }
    return viewPanel.canShow();
  }

  @Override
  public final void refresh() {
    super.refresh();
    viewPanel.clear();
  }

  @Override
  public final void modelDescendantChanged(ModelEvent modelEvent) {
  }
}
