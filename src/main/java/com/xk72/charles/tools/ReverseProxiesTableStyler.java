/*
 * Sets up the reverse-proxies table's column widths. Columns 1 and 3 are widened through
 * growColumnsWidth first, so that column 2 can then be fitted to the width that remains.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class ReverseProxiesTableStyler implements TableInitializer {
    private ReverseProxiesTool.MySettingsPanel panel;
    private ReverseProxiesTool tool;

    ReverseProxiesTableStyler(final ReverseProxiesTool.MySettingsPanel reverseProxiesToolSettingsPanel, final ReverseProxiesTool tool) {
    }

    @Override
    public final void configure(final JTable table) {
        ContainerUtils.growColumnsWidth(table, new int[] { 1, 3 }, 5);
        ContainerUtils.fitColumnToRemaining(table, 2);
    }

}
