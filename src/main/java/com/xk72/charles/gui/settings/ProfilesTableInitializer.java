/*
 * Sets a profiles table's layout: column 0 gets a width of 60, and column 1 takes whatever width
 * is left.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class ProfilesTableInitializer implements TableInitializer
{

    private ProfilesDialog dialog;

    ProfilesTableInitializer( ProfilesDialog dialog )
    {
    }

    @Override
    public final void configure(JTable jtable)
    {
        ContainerUtils.setColumnWidth( jtable, 0, 60 );
        ContainerUtils.fitColumnToRemaining( jtable, 1 );
    }
}
