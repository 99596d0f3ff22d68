/*
 * Reapplies the mode panel's enable rule to a dialog placement's table each time the panel fires a
 * change.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.DialogPlacement;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class LibraryStateSync implements ChangeListener {
    private DialogPlacement target;
    private ModePanel modePanel;
    private boolean selectedOnly;

    LibraryStateSync(final ModePanel modePanel1, final DialogPlacement target1, final boolean selectedOnly1) {
        super();
        modePanel = modePanel1;
        target = target1;
        selectedOnly = selectedOnly1;
        return;
    }
    public final void stateChanged(final ChangeEvent e) {
        // The table is usable only while the tool is enabled. With selectedOnly set and the panel
        // in mode 2, the selected-only box must also be ticked; in any other mode that box is
        // ignored.
        target.setTableEnabled(modePanel.isEnabled() && (!selectedOnly || modePanel.mode != 2 || modePanel.isSelectedOnly()));
        return;
    }
}
