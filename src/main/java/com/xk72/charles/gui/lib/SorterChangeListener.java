/*
 * Keeps a table's view in step with its row sorter. A sort order change records on the table
 * whether any sort keys exist and flags a pending sort. The next SORTED event clears the flag and
 * scrolls the selected row into view, so SORTED events with no prior order change don't scroll.
 */
package com.xk72.charles.gui.lib;

import javax.swing.RowSorter;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

final class SorterChangeListener implements RowSorterListener
{
    private MemoryJTable table;
    private RowSorter sorter;
    private boolean sortPending;

    SorterChangeListener(final MemoryJTable table,
        final RowSorter sorter)
    {
        this.table = table;
        this.sorter = sorter;
        this.sortPending = false;
    }

    @Override
    public final void sorterChanged(final RowSorterEvent e)
    {
        switch (e.getType())
        {
            case SORT_ORDER_CHANGED:

                // An empty key list means the table is unsorted.
                this.table.sorted = !this.sorter.getSortKeys().isEmpty();
                this.sortPending = true;
                break;
            case SORTED:

                if (this.sortPending)
                {
                    this.sortPending = false;

                    final int selectedRow = this.table.getSelectedRow();

                    // A result of -1 means no row is selected, so nothing is scrolled.
                    if (selectedRow != -1)
                    {
                        this.table.scrollRowToVisible(selectedRow);
                    }
                }

                break;
        }
    }
}
