package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

// While the default component is looked up, only buttons, combo boxes, text components and toggle buttons are accepted
class SettingsDialog$MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
    /**
     * Per-thread flag in slot 0, so concurrent lookups on different threads do not see each
     * other's flag.
     */
    private static final ThreadLocal<boolean[]> defaultLookupActive = new BooleanArrayThreadLocal();

    @Override
    public Component getDefaultComponent(Container container) {
        // While the flag is set, accept() admits only the control types below.
        defaultLookupActive.get()[0] = true;
        try {
            Component c = super.getDefaultComponent(container);
            if (c != null) {
                return c;
            }
        } finally {
            // Cleared in finally, so ordinary traversal is never restricted, even if the lookup
            // throws.
            defaultLookupActive.get()[0] = false;
        }
        // If no control qualifies, the lookup is repeated without the restriction.
        return super.getDefaultComponent(container);
    }

    @Override
    protected boolean accept(Component aComponent) {
        boolean accept = super.accept(aComponent);
        // The restriction applies only during getDefaultComponent.
        if (defaultLookupActive.get()[0]) {
            return accept && isFocusableControl(aComponent);
        } else {
            return accept;
        }
    }

    private static boolean isFocusableControl(Component c) {
        return (c instanceof JButton ||
                c instanceof JComboBox ||
                c instanceof JTextComponent ||
                c instanceof JToggleButton);
    }
}
