/*
 * Builds the right-click menu for a path node in the session view. prepare adds copy, save and
 * export actions and an optional find, then repeat, compose, validate and publish. After those
 * come the parent class's shared sections for reorder, focus, ignore, clear, SSL proxying and
 * tools. Separators split the groups.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.LocationFilterRegistry;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.model.Path;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class PathPopupMenu extends AbstractModelNodePopupMenu {

    /**
     * Kept as a Path alongside the parent's node, so the path-specific actions and toLocation can
     * use the Path type.
     */
    private final Path path;

    public PathPopupMenu(Path path, NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        super(path, navigator, focusManager, findDialog);
        this.path = path;
    }

    // = Protected Methods = AbstractModelNodePopupMenu ================================================================

    protected Location toLocation() {
        return path.toLocation();
    }

    protected void prepare(MouseEvent event) {

        add(new CopyURLAction(path));
        add(new CopyURLsAction(path));
        add(new SaveTransactionsAction(path));
        // Export takes the parent's nodes array rather than the single path.
        add(new ExportAction(nodes));

        // Find is offered only when the menu was given a find dialog.
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, path));
        }

        addSeparator();
        add(new RepeatAction(path));
        add(new AdvancedRepeatAction(path));
        add(new PathComposeAction(path));
        add(new ValidateAction(path));
        add(new PublishAction(path));

        addSeparator();
        // addReorder reports whether it added items, and the extra separator is placed only in
        // that case.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();

        // The protocol is null-checked first, so a host without a protocol never reaches the
        // https test and gets no SSL proxying selector.
        if (path.getHost().getProtocol() != null && ProtobufSupport.isHttpsScheme(path.getHost().getProtocol())) {
            addSeparator();
            addSSLProxyingSelector();
        }

        addSeparator();
        addSelectingTools();

        addSeparator();
        addUsingTools();
    }
}
