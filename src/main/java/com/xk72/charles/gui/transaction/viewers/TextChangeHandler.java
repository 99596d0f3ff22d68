/*
 * Forwards debounced text from an ActionTarget to the static ContentTypeOptions.onTextChanged
 * handler, together with the owning options panel.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.ActionTarget;

final class TextChangeHandler extends ActionTarget {
    private ContentTypeOptions owner;

    TextChangeHandler(ContentTypeOptions owner) {
        this.owner = owner;
    }

    @Override
    public final void onDebouncedText(String e) {
        ContentTypeOptions.onTextChanged(owner, e);
    }
}
