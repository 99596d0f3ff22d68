/*
 * Builds the right-click menu for a single transaction. Items are added in a fixed order: copy and
 * save actions, find and export, then compose, repeat, validate, publish and terminate. After
 * those come request and response view-as menus, a location-using tool entry and a switch to the
 * other navigator kind. Last, when asked for, comes the parent class's shared location section.
 * prepare(MouseEvent) always asks for that section, while prepare(boolean) lets a caller build the
 * menu without it.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.session.tables.ModelNodeNavigator;
import com.xk72.charles.gui.session.trees.SequenceTreeNavigator;
import com.xk72.charles.gui.session.trees.StructureTreeNavigator;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveBodyAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class TransactionPopupMenu extends AbstractModelNodePopupMenu {

    /**
     * Package-private so TransactionSupplierAdapter can read it for the view-as menus.
     */
    final Transaction transaction;

    public TransactionPopupMenu(Transaction transaction, NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        super(transaction, navigator, focusManager, findDialog);
        this.transaction = transaction;
    }

    protected Location toLocation() {
        return transaction.toLocation();
    }

    protected void prepare(MouseEvent event) {
        prepare(true);
    }

    protected void prepare(boolean withLocationTools) {

        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction.CurlCommand(transaction));
        // Request copy and save items appear only when the request size is above zero. The
        // response items are always added but disabled at size zero. So a transaction with both
        // sizes at zero shows the two response items greyed out and no request items.
        if (transaction.getRequestSize() > 0) {
            add(new CopyToClipboardAction.Request(transaction));
        }
        CopyToClipboardAction copyResponseAction = new CopyToClipboardAction.Response(transaction);
        copyResponseAction.setEnabled(transaction.getResponseSize() > 0);
        add(copyResponseAction);

        if (transaction.getRequestSize() > 0) {
            add(new SaveBodyAction.Request(transaction));
        }
        SaveBodyAction saveResponseAction = new SaveBodyAction.Response(transaction);
        saveResponseAction.setEnabled(transaction.getResponseSize() > 0);
        add(saveResponseAction);

        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, transaction));
        }
        add(new ExportAction(transaction));

        addSeparator();
        add(new TransactionComposeAction(transaction));
        add(new RepeatAction(transaction));
        add(new AdvancedRepeatAction(transaction));
        add(new ValidateAction(transaction));
        add(new PublishAction(transaction));
        // Terminate is offered only when the transaction has an interruptable channel.
        if (transaction.getInterruptableChannel() != null) {
            add(new TerminateAction(transaction));
        }

        addSeparator();
        // One adapter feeds this menu's transaction to both the request and response view-as
        // menus.
        TransactionHolder th = new TransactionSupplierAdapter(this);
        add(ViewAsTypeMenu.createRequestViewMenu(th));
        add(ViewAsTypeMenu.createResponseViewMenu(th));

        // A new content type manager is made on each menu build and passed to the location-using
        // tool entry.
        TransactionViewerContentTypeManager tvctm = new TransactionViewerContentTypeManager();

        addLocationUsingTool(tvctm);

        // Both sequence navigators get the structure switch. Any navigator that is none of the
        // three gets neither switch and no separator.
        if (navigator instanceof ModelNodeNavigator || navigator instanceof SequenceTreeNavigator) {
            addSeparator();
            add(new SwitchStructureNavigatorAction(transaction, navigator));
        } else if (navigator instanceof StructureTreeNavigator) {
            addSeparator();
            add(new SwitchSequenceNavigatorAction(transaction, navigator));
        }

        // When withLocationTools is false the menu ends after the navigator switch, leaving out
        // the reorder, focus, ignore, clear, SSL proxying and tool sections.
        if (withLocationTools) {
            addSeparator();

            // The extra separator follows the reorder items only when addReorder reports true.
            if (addReorder()) {
                addSeparator();
            }
            addFocus();
            addIgnore();

            addSeparator();
            addClear();
            addClearOthers();

            // The protocol is null-checked before the https test, the same as in PathPopupMenu.
            if (transaction.getProtocol() != null && ProtobufSupport.isHttpsScheme(transaction.getProtocol())) {
                addSeparator();
                addSSLProxyingSelector();
            }

            addSeparator();
            addSelectingTools();

            addSeparator();
            addUsingTools();
        }
    }
}
