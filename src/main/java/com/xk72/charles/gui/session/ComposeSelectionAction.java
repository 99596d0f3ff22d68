/*
 * Opens a compose window for each Transaction, Path or EditableTransaction node selected in the
 * active navigator. If none was opened, it composes a new request instead. Holding Alt skips the
 * selection entirely.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;

class ComposeSelectionAction extends AbstractAction {

    final AbstractSessionFrame frame;

    ComposeSelectionAction(AbstractSessionFrame frame, String title) {
        super(title);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        ModelNode[] selectedNodes = frame.activeNavigator().getSelectedNodes();

        // with Alt held down, always compose a new request instead of copying the selection
        final boolean menu = (e.getModifiers() & InputEvent.ALT_MASK) != 0;

        // Stays false when Alt is held, when the selection is null, or when no selected node is
        // one of the three handled types; each of these cases ends in ComposeNewAction.
        boolean opened = false;
        if (!menu && selectedNodes != null) {
            // Makes sure currentViewPanel.isReady() is called at most once per invocation, before
            // the first editable transaction is composed, however many are selected.
            boolean first = true;
            for (int i = 0, n = selectedNodes.length; i < n; i++) {
                final ModelNode node = selectedNodes[i];
                if (node instanceof Transaction) {
                    final TransactionComposeAction action = new TransactionComposeAction((Transaction)node);
                    action.actionPerformed(e);
                    opened = true;
                } else if (node instanceof Path) {
                    final PathComposeAction action = new PathComposeAction((Path)node);
                    action.actionPerformed(e);
                    opened = true;
                } else if (node instanceof EditableTransaction) {
                    if (first && frame.currentViewPanel != null) {
                        frame.currentViewPanel.isReady();
                        first = false;
                    }
                    // An editable transaction is composed from the transaction it wraps, through
                    // the same action used for plain transactions.
                    final TransactionComposeAction action = new TransactionComposeAction(((EditableTransaction)node).getTransaction());
                    action.actionPerformed(e);
                    opened = true;
                }
            }
        }
        if (!opened) {
            new ComposeNewAction(frame.session).actionPerformed(e);
        }
    }
}
