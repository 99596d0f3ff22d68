/*
 * Main window for one validation session, routing each navigator selection to one of three detail
 * frames. A single ValidatorTransaction or Path goes to its own frame, and several nodes go to the
 * summary frame. Hits from the message tab come back through select to the transaction frame. The
 * title shows invalid and completion counts from a ValidationCounter over the whole session, and
 * the shared menu actions are rewired whenever the selection changes.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.DelegateAction;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.popups.ValidatorMultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.ValidatorTransactionPopupMenu;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.validator.ValidationCounter;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * <p>This is the main frame for interacting with a single validation
 * session.</p>
 */
public class ValidatorSessionFrame extends AbstractSessionFrame {
  /**
   * Numbers the sessions made by the constructor without a file, giving titles Validation 1,
   * Validation 2 and so on. Sessions opened from a file take no number.
   */
  private static int frameCount = 1;

  private ValidatorTransactionViewFrame transactionViewer;
  private ValidatorPathFrame            pathViewer;
  private ValidatorSummaryFrame         summaryViewer;

  /**
   * Reads the selection when the action fires, not when it is wired to the Repeat item, so it acts
   * on whatever is selected at that moment.
   */
  private final Action repeatAndValidateTransactionAction = new AbstractAction("Repeat & Validate") {
    public void actionPerformed(ActionEvent event) {
      ModelNode[] selectedNodes = activeNavigator().getSelectedNodes();
      RepeatAndValidateAction delegate = new RepeatAndValidateAction(selectedNodes);
      delegate.actionPerformed(event);
    }
  };

  public ValidatorSessionFrame(ValidatorSession session, File file) {
    super(session, file);
  }

  public ValidatorSessionFrame(ValidatorSession session) {
    super(session, "Validation " + (frameCount++));
  }

  @Override
  public void select(ModelNodeHit hit) {
    super.select(hit);
    // The transaction frame is told after the base class has handled the hit, and it chooses the
    // request or response tab from the hit's location.
    transactionViewer.showHit(hit);
  }

  @Override
  protected void init() {
    // select, viewModelNode and viewModelNodes use these frames without a null check, so the
    // frames must exist before any of those run.
    transactionViewer = new ValidatorTransactionViewFrame(this);
    pathViewer        = new ValidatorPathFrame(this);
    summaryViewer     = new ValidatorSummaryFrame(this);
    super.init();
  }

  @Override
  protected void viewModelNode(ModelNode node) {
    if(node instanceof ValidatorTransaction) {
      transactionViewer.setContent(node);
      setCurrentViewPanel(transactionViewer);
    } else if(node instanceof Path) {
      pathViewer.setContent(node);
      setCurrentViewPanel(pathViewer);
    }
  }

  @Override
  protected void viewModelNodes(ModelNode[] nodes) {
    summaryViewer.setContent(nodes);
    setCurrentViewPanel(summaryViewer);
  }

  @Override
  protected void setTitleFromName(String name) {
    ValidationCounter vc;
    vc = new ValidationCounter();
    vc.addNode(session);
    // Example: 3 of 4 transactions complete gives 75, so the title reads name (1 invalid, 75%
    // complete); at 100 the percentage is dropped. With no transactions the division gives NaN,
    // which Math.round turns into 0.
    int complete = (int)Math.round(vc.getCompleteCount() * 100.0 / vc.getTransactionCount());
    if(complete < 100) {
      super.setTitleFromName(name + " (" + vc.getInvalidCount() + " invalid, " + complete + "% complete)");
    } else {
      super.setTitleFromName(name + " (" + vc.getInvalidCount() + " invalid)");
    }
  }

  @Override
  protected boolean showPopup(ModelNode[] nodes, NavigatorView<ModelNode> navigator, MouseEvent event) {
    // A single ValidatorTransaction gets the transaction menu. Any other selection, including one
    // node that is not a transaction, gets the multiple-node menu, and every branch reports the
    // popup as shown.
    if(nodes.length == 1) {
      ModelNode node = nodes[0];
      if(node instanceof ValidatorTransaction) {
        ValidatorTransactionPopupMenu popup = new ValidatorTransactionPopupMenu((ValidatorTransaction)node, navigator);
        popup.show(event);
        return true;
      } else {
        ValidatorMultipleNodePopupMenu popup = new ValidatorMultipleNodePopupMenu(nodes, navigator);
        popup.show(event);
        return true;
      }
    } else {
      ValidatorMultipleNodePopupMenu popup = new ValidatorMultipleNodePopupMenu(nodes, navigator);
      popup.show(event);
      return true;
    }
  }

  @Override
  protected void switchSelectionActions() {
    super.switchSelectionActions();

    if(!actionSwitchboard.isFrameSelected(this)) {
      return;
    }

    DelegateAction repeatAction   = actionSwitchboard.getAction("repeatTransactionAction");
    DelegateAction composeAction  = actionSwitchboard.getAction("compose");
    DelegateAction composeNewAction = actionSwitchboard.getAction("composeNew");
    DelegateAction validateAction = actionSwitchboard.getAction("validateTransactionAction");
    DelegateAction publishAction  = actionSwitchboard.getAction("publishTransactionAction");

    // Only Repeat is wired, and it goes to repeat and validate. Compose, new compose, validate and
    // publish are cleared whatever the selection.
    ModelNode[] selection = activeNavigator().getSelectedNodes();
    if(selection != null) {
      repeatAction.setDelegate(repeatAndValidateTransactionAction);
      composeAction.setDelegate(null);
      composeNewAction.setDelegate(null);
      validateAction.setDelegate(null);
      publishAction.setDelegate(null);
    } else {
      repeatAction.setDelegate(null);
      composeAction.setDelegate(null);
      composeNewAction.setDelegate(null);
      validateAction.setDelegate(null);
      publishAction.setDelegate(null);
    }
  }
}
