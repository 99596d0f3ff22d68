package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The escape key action: closes the dialog.
 */
final class ImportExportDialogClosure extends AbstractAction {
    private final ImportExportDialog dialog;

    ImportExportDialogClosure(ImportExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ImportExportDialog.disposeDialog(dialog);
    }
}
