/*
 * Acts as a one-shot editor listener: when editing ends either way, it unregisters itself from the
 * editor that fired the event. Only a stopped, committed edit also resets the owner's button from
 * whether the owner's table has a selection.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

final class EditorChangeListener implements CellEditorListener
{
    private CellEditorButtonBinder owner;

    EditorChangeListener(final CellEditorButtonBinder owner)
    {
        this.owner = owner;
    }

    @Override
    public final void editingStopped(final ChangeEvent e)
    {
        ((TableCellEditor)e.getSource()).removeCellEditorListener(this);
        this.owner.button.setEnabled(DialogPlacement.hasSelection(this.owner.table));
    }

    /**
     * A cancel leaves the button's enabled state as it was.
     */
    @Override
    public final void editingCanceled(final ChangeEvent e)
    {
        ((TableCellEditor)e.getSource()).removeCellEditorListener(this);
    }
}
