/*
 * On each item change of a select-all check box, calls setDirty when isDirty reports true and
 * setClean otherwise.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SelectAllDirtyListener implements ItemListener {

    private ImportExportDialog.SelectAllCheckBox box;

    SelectAllDirtyListener(ImportExportDialog.SelectAllCheckBox box) {
        this.box = box;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (this.box.isDirty()) {
            this.box.setDirty();
        } else {
            this.box.setClean();
        }
    }
}
