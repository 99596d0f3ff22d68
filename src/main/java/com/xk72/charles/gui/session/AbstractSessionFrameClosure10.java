package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ClearSessionAction;

/**
 * Clears all transactions from the session, after the confirmation ClearSessionAction asks for.
 */
class AbstractSessionFrameClosure10 extends ClearSessionAction {

    final AbstractSessionFrame frame;

    AbstractSessionFrameClosure10(AbstractSessionFrame frame) {
        putValue(NAME, "Clear Session");
        this.frame = frame;
    }

    @Override
    protected void clear() {
        frame.clear();
    }

    @Override
    protected String getTitle() {
        return frame.getTitle();
    }
}
