/*
 * Context menu for a single Host node, built in fixed groups divided by separators: copy, save,
 * export and find, then repeat, compose, validate and publish, then tree sorting, focus, ignore,
 * clear, SSL proxying for secure hosts, and the location tools. Because the host itself is the
 * selected node, addFocus finds it directly, and every location-based helper uses the host's own
 * location.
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
import com.xk72.charles.model.Host;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class HostPopupMenu extends AbstractModelNodePopupMenu {

    private final Host host;

    public HostPopupMenu(Host host, NavigatorView<?> navigator, LocationFilterRegistry focusManager, AdvancedFindDialog findDialog) {
        super(host, navigator, focusManager, findDialog);
        this.host = host;
    }

    protected void prepare(MouseEvent e) {
        add(new CopyURLAction(host));
        add(new CopyURLsAction(host));
        add(new SaveTransactionsAction(host));
        add(new ExportAction(nodes));
        // Find is offered only when the menu was given a find dialog.
        if (this.findDialog != null) {
            add(new FindInNodesAction(this.findDialog, host));
        }
        addSeparator();
        add(new RepeatAction(host));
        add(new AdvancedRepeatAction(host));
        add(new PathComposeAction(host));
        add(new ValidateAction(host));
        add(new PublishAction(host));
        addSeparator();
        // The extra separator is added only when sort or expand items were actually appended.
        if (addReorder())
            addSeparator();
        addFocus();
        addIgnore();
        addSeparator();
        addClear();
        addClearOthers();
        // The SSL section appears for an HTTPS protocol or a host whose tunnel flag is true. A
        // null tunnel value counts as false.
        if (ProtobufSupport.isHttpsScheme(host.getProtocol()) || (host.getTunnel() != null && host.getTunnel())) {
            addSeparator();
            addSSLProxyingSelector();
        }
        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    protected Location toLocation() {
        return host.toLocation();
    }
}
