/*
 * Sizes the port-forwarding settings table: it widens columns 1, 2, 3 and 5, and column 4 takes
 * the width that remains. The constructor ignores its arguments.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class PortForwardingTableConfigurer implements TableInitializer
{
	PortForwardingTableConfigurer(PortForwardingTool.MySettingsPanel panel, PortForwardingTool tool)
	{
	}

	public final void configure(JTable table)
	{
		ContainerUtils.growColumnsWidth(table, new int[]{1, 2, 3, 5}, 5);
		ContainerUtils.fitColumnToRemaining(table, 4);
	}
}
