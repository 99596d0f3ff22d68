/*
 * Rebuilds the value formatter's view whenever a watched property changes, by re-applying its
 * current transaction and side. Nothing happens when there is no transaction, and a
 * ViewChangeFailedException is swallowed.
 */
package com.xk72.charles.gui.transaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TabPropertyChangeListener
    implements PropertyChangeListener
{

    TabPropertyChangeListener(ValueFormatter valueformatter)
    {
        owner = valueformatter;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        if(owner.transaction == null)
            return;
        try
        {
            owner.setTransaction(owner.transaction, owner.viewSide);
        }
        catch(ViewChangeFailedException viewchangefailedexception) { }
    }

    private ValueFormatter owner;
}
