/*
 * Builds the popup for a validator transaction, with one action to copy the URL of its source
 * transaction and one to repeat-and-validate the menu's nodes. No focus manager or find dialog is
 * passed to the parent.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class ValidatorTransactionPopupMenu extends AbstractModelNodePopupMenu {

    private final ValidatorTransaction transaction;

    public ValidatorTransactionPopupMenu(ValidatorTransaction transaction, NavigatorView<?> navigator) {
        super(transaction, navigator, null, null);
        this.transaction = transaction;
    }

    protected Location toLocation() {
        // Throws on every call; prepare adds only two actions, which take the source transaction
        // and the nodes instead of a location.
        throw new UnsupportedOperationException();
    }

    protected void prepare(MouseEvent event) {
        // The URL comes from the transaction returned by getSource, not from the validator
        // transaction itself.
        add(new CopyURLAction(transaction.getSource()));
        add(new RepeatAndValidateAction(nodes));
    }
}
