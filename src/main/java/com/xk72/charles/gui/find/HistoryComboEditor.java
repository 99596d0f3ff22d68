package com.xk72.charles.gui.find;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

// Used to convert between search history objects and what is displayed in the JCombo box.
final class HistoryComboEditor extends BasicComboBoxEditor {
    private AdvancedFindDialog dialog;
    
    /**
     * Creates the editor.
     * 
     * @param dialog the driving dialog
     */
    HistoryComboEditor(AdvancedFindDialog dialog) {
    }

    @Override
    public final JTextField createEditorComponent() {
        // Twenty columns sets only the preferred width; it does not limit how much text can be
        // typed.
        JTextField textfield = new JTextField(20);
        return textfield;
    }

    /**
     * @return the value currently in the editor
     */
    @Override
    public final Object getItem() {
        return super.getItem();
    }

    /**
     * Puts the correct item into the TextField. If a
     * <CODE>FindSummary</CODE> was supplied, then its search text is shown.
     * 
     * @param item the item to be put into the editor.
     */
    @Override
    public final void setItem(Object item) {
        // Anything that is not a FindSummary, null included, goes to the base editor unchanged.
        if(item instanceof FindSummary) {
            super.setItem(((FindSummary)item).getSearchText());
        } else {
            super.setItem(item);
        }
    }
}
