package com.xk72.charles.gui.navigator;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;

/**
 * Model for table navigators; its table model must return the row's object for column -1.
 */
public interface TableNavigatorModel<T> extends NavigatorCallbacks<T> {
    /**
     * @return the table model to use to populate the navigator.
     */
    TableModel getTreeModel();

    /**
     * @return the row sorter for this model.
     */
    RowSorter<? extends TableModel> getRowSorter();

    /**
     * Determines the row index for the specified object. The row index supplied should be according to the model, not
     * the view, and should index into the rows of the model returned by {@link #getTreeModel()}.
     *
     * @param navigationNode the node whose row index is to be found.
     * @return the row index, or <code>-1</code> if it cannot be identified.
     */
    int getRowIndex(T navigationNode);
}
