/*
 * Builds a location row for the breakpoint form and appends a "Scheme:" label and the form panel's
 * scheme control to the row's own panel.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.LocationField;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class BreakpointSchemeRow extends LocationField {
    private BreakpointsTool.MySettingsPanel settingsPanel;
    private BreakpointsTool.MySettingsPanel.BreakpointFormPanel formPanel;

    /**
     * formPanel must be assigned before addSchemeControls runs, because that method reads
     * formPanel.scheme.
     */
    BreakpointSchemeRow(final BreakpointsTool.MySettingsPanel.BreakpointFormPanel formPanel1, final BreakpointsTool.MySettingsPanel settingsPanel1) {
        super();
        formPanel = formPanel1;
        // added here, not in onPanelCreated, which runs before formPanel is set
        addSchemeControls(getComponent());
        return;
    }
    private void addSchemeControls(final JPanel panel1) {
        panel1.add(new JLabel("Scheme:"));
        // In the layout constraint "grow 0", the 0 keeps the scheme control at its preferred width
        // instead of stretching it across the row.
        final String constraints = "grow 0";
        panel1.add(formPanel.scheme, constraints);
        return;
    }
}
