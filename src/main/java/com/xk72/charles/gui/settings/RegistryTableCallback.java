/*
 * Table initialiser for the protobuf registry panel whose configure method leaves the JTable
 * untouched, so column widths stay as JTable sets them.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableInitializer;

import javax.swing.JTable;

final class RegistryTableCallback implements TableInitializer {

    private ProtobufSettingsPanel.RegistryPanel registryPanel;

    RegistryTableCallback(ProtobufSettingsPanel.RegistryPanel panel) {
    }

    @Override
    public final void configure(JTable table) {
        // The registry table keeps its default column setup.
    }
}
