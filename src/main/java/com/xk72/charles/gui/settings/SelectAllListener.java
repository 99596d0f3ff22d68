/*
 * Reacts to a toggle of a select-all checkbox by copying its new selected state to each enabled
 * child option checkbox, then calls setClean on the select-all box.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

final class SelectAllListener implements ItemListener {
    private ImportExportDialog.SelectAllCheckBox cb;

    SelectAllListener(ImportExportDialog.SelectAllCheckBox cb) {
        this.cb = cb;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        boolean selected = cb.isSelected();
        for (Iterator itFormat = cb.children.iterator(); itFormat.hasNext(); ) {
            ImportExportDialog.OptionCheckBox cb = (ImportExportDialog.OptionCheckBox)itFormat.next();
            // Disabled children keep their current selection.
            if (cb.isEnabled()) {
                cb.setSelected(selected);
            }
        }

        // The loop variable is out of scope here, so this cb is the select-all field, not a child.
        cb.setClean();
    }
}
