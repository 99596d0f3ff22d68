package com.xk72.charles.gui.lib;

/**
 * Starts editing an existing row by index or adding a new value, each given an EditableTableModel.
 */
public interface HelpSource<T>
{
    public void editRow(int row, EditableTableModel<T> onCompleteCb);
    public void newRow(T data, EditableTableModel<T> onCompleteCb);
}
