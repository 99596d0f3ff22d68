package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ClearSessionAction;

/**
 * Clears all transactions from the session, after the confirmation ClearSessionAction asks for.
 */
class ClearSessionFrameAction extends ClearSessionAction {

    final AbstractSessionFrame frame;

    ClearSessionFrameAction(AbstractSessionFrame frame) {
        putValue(NAME, "Clear Session");
        this.frame = frame;
    }

    @Override
    protected void clear() {
        // ClearSessionAction calls this hook to do the clearing; it always clears this frame.
        frame.clear();
    }

    @Override
    protected String getTitle() {
        // Read on each call, so the current frame title is used.
        return frame.getTitle();
    }
}
