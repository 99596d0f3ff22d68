/*
 * Keeps a reference to one import/export dialog and, each time the action fires, passes it to that
 * dialog class's static disposeDialog helper.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The escape key action: closes the dialog.
 */
final class CloseImportExportDialogAction extends AbstractAction {
    private final ImportExportDialog dialog;

    CloseImportExportDialogAction(ImportExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ImportExportDialog.disposeDialog(dialog);
    }
}
