/*
 * On the dialog's first activation, calls its packed() twice around removing this listener, so it
 * runs only once, then passes the dialog to DialogPlacement.lockMinimumSize.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PackedNotifier extends WindowAdapter
{
    private PackAwareJDialog dialog;
    
    PackedNotifier(PackAwareJDialog jDialog)
    {
        dialog = jDialog;
    }
    
    @Override
    public final void windowActivated(WindowEvent roundedEvent)
    {
        dialog.packed();
        dialog.removeWindowListener(this);
        dialog.packed();
        DialogPlacement.lockMinimumSize(dialog);
    }
}
