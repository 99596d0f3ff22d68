package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;

/**
 * URL table that sets margins of 0 and 5 and a gap of 1 when laying out its columns.
 */
class BetterURLEditorClosure extends MemoryJTable {
    final RequestLineEditor owner;

    BetterURLEditorClosure(RequestLineEditor editor, String s) {
        owner = editor;
        super(s);
    }

    @Override
    protected void layoutColumns() {
        ContainerUtils.setLayoutMargins(this, 0, 5);
        ContainerUtils.setLayoutGap(this, 1);
    }
}
