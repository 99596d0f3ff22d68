package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;

/**
 * URL table that grows the name column by 5 pixels and gives the value column the rest.
 */
class QueryParamsJTable extends MemoryJTable {
    final RequestLineEditor owner;

    QueryParamsJTable(RequestLineEditor editor, String s) {
        super(s);
        owner = editor;
    }

    @Override
    protected void layoutColumns() {
        // The name column is widened first so that the value column is fitted to the width left
        // after it.
        ContainerUtils.growColumnWidth(this, 0, 5);
        ContainerUtils.fitColumnToRemaining(this, 1);
    }
}
