package com.xk72.charles.gui.lib;

/**
 * Supplies a per-cell value and per-column class for comparison, apart from the ordinary table
 * model accessors.
 */
public interface ComparableTableModel
{
    public Object getComparableValueAt(int rowIndex, int columnIndex);
    public Class<?> getComparableColumnClass(int columnIndex);
}
