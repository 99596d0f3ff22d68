/*
 * Callback interface that hands a listener the TableColumnModel whose columns changed.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

public interface ColumnStatesListener {
    void columnModelChanged(TableColumnModel columnModel);
}
