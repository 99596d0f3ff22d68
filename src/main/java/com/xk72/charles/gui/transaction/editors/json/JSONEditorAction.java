package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.json.JSONException;

/**
 * A JSON editor menu action; an edit the JSON model refuses is reported instead of thrown.
 */
abstract class JSONEditorAction extends AbstractAction {
    JSONEditorAction(String name) {
        super(name);
    }

    /**
     * Final so every subclass gets this handling. Only JSONException is caught; other runtime
     * exceptions still propagate.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            doAction(e);
        } catch (JSONException ex) {
            CharlesContext.getInstance().error("JSON Editor", ex.getMessage());
        }
    }

    protected abstract void doAction(ActionEvent e);
}
