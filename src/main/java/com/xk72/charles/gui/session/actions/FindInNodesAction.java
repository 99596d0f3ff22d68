package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the find dialog with its scope set to the URL of the node, and to everything below it for
 * a host or path.
 */
public class FindInNodesAction extends AbstractAction {

    private final AdvancedFindDialog findDialog;

    private final ModelNode node;

    public FindInNodesAction(AdvancedFindDialog findDialog, ModelNode node) {
        super("Find in\u2026");
        this.findDialog = findDialog;
        this.node = node;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Location location = node.toLocation();
        // A node without a location opens the dialog with whatever path it already holds.
        if (location != null) {
            String path = location.toString();
            if (!(node instanceof Transaction)) {
                path += path.endsWith("/") ? "*" : "/*";
            }
            findDialog.setPath(path);
        }
        findDialog.setVisible(true);
    }
}
