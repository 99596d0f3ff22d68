/*
 * Table initializer for the viewer mapping settings table. Its configure method grows the widths
 * of columns 1, 2 and 3 through ContainerUtils.growColumnsWidth and passes 5 as the last argument.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class TableColumnConfigurer implements TableInitializer {
    private TransactionViewerContentTypeManager.SettingsPanel panel;

    TableColumnConfigurer(TransactionViewerContentTypeManager.SettingsPanel panel) {
    }

    @Override
    public final void configure(final JTable table) {
        ContainerUtils.growColumnsWidth(table, new int[]{1, 2, 3}, 5);
    }
}
