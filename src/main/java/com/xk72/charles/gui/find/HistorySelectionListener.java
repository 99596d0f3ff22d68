package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class HistorySelectionListener implements ItemListener {
    private AdvancedFindDialog dialog;
    
    /**
     * Creates the history listener.
     * 
     * @param dialog the controlling dialog
     */
    HistorySelectionListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Applies the options and searches again when an item is selected from the history.
     */
    @Override
    public final void itemStateChanged(ItemEvent ev) {
        // Only selections of FindSummary items act; deselect events and plain strings are ignored,
        // so each pick searches once.
        if(ev.getStateChange() == ItemEvent.SELECTED &&
            ev.getItem() instanceof FindSummary) {
            FindSummary summary = (FindSummary)ev.getItem();
            
            // Options go back into the controls before searching, so the dialog shows what was
            // searched.
            AdvancedFindDialog.applyOptions(this.dialog, summary.getOptions());
            this.dialog.search(summary.getOptions());
        }
    }
}
