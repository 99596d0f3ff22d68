/*
 * Builds an enable checkbox and, in mode 2, an indented "Only for selected …" checkbox, then
 * republishes their changes to registered listeners as this panel's own ChangeEvents. Each change
 * first makes the second box usable only while the first is ticked. It then notifies listeners
 * such as LibraryStateSync and ComponentEnabler, which recompute whether a table or component may
 * be used. The binding methods set the target's state at once and then register a listener for
 * later changes. The listeners read the mode through the package-visible mode field.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ModePanel implements ChangeListener {
    /**
     * Either 1 or 2 in practice; any other value leaves the panel with no layout and no
     * checkboxes.
     */
    final int mode;
    private final JCheckBox enableBox;
    private final JCheckBox selectedBox;
    protected JPanel panel;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * These are assigned in the static block at the end: disabled is 0, enabled and simple are 1,
     * selected and with-locations are 2.
     */
    private static int MODE_SELECTED;
    private static int MODE_DISABLED;
    private static int MODE_WITH_LOCATIONS;
    private static int MODE_ENABLED;
    private static int MODE_SIMPLE;

    public ModePanel(String name, int type) {
        this(name, type, "locations");
    }

    public ModePanel(String name, int type, String selectedBoxBaseName) {
        this.mode = type;
        enableBox = new JCheckBox("Enable " + name);
        selectedBox = new JCheckBox("Only for selected " + selectedBoxBaseName);
        panel = new JPanel();
        // Both checkboxes are always created, but each is added and listened to only in the modes
        // handled here.
        if (mode == MODE_SIMPLE || mode == MODE_WITH_LOCATIONS) {
            if (mode == MODE_WITH_LOCATIONS) {
                panel.setLayout(LayoutFactory.layout(null, true, false));
                panel.add(enableBox);
                // "gap indent" places the selected-only box indented beneath the enable box.
                panel.add(selectedBox, "gap indent");
                enableBox.addChangeListener(this);
                selectedBox.addChangeListener(this);
            } else {
                panel.setLayout(LayoutFactory.layout(null, true, false));
                panel.add(enableBox);
                enableBox.addChangeListener(this);
            }
        }
    }

    public final JComponent getPanel() {
        return panel;
    }

    /**
     * A change from either checkbox arrives here and is passed on to this panel's own listeners.
     */
    public void stateChanged(ChangeEvent e) {
        fireChanged();
    }

    public final boolean isEnabled() {
        return enableBox.isSelected();
    }

    public final void setEnabled(boolean enabled) {
        enableBox.setSelected(enabled);
        // Fires explicitly, so listeners re-sync even when the box already held this value. When
        // the value did change in modes 1 or 2, the box's own change event has already fired once
        // through stateChanged.
        fireChanged();
    }

    public final boolean isSelectedOnly() {
        return selectedBox.isSelected();
    }

    public final void setSelectedOnly(boolean x) {
        // No explicit fire. In mode 2 a real change still reaches listeners through the box's
        // change listener; in other modes the box has no listener.
        selectedBox.setSelected(x);
    }

    private void fireChanged() {
        boolean selected = enableBox.isSelected();
        // The selected-only box can be used only while the tool is enabled.
        selectedBox.setEnabled(selected);
        ChangeEvent event = new ChangeEvent(this);
        ChangeListener[] changeListeners;
        // getListeners returns a new array, so adding or removing listeners during dispatch does
        // not disturb this loop.
        int j = (changeListeners = listeners.getListeners(ChangeListener.class)).length;
        for (int i = 0; i < j; i++) {
            ChangeListener l = changeListeners[i];
            l.stateChanged(event);
        }
    }

    private void setEnableBoxEnabled(boolean enabled) {
        enableBox.setEnabled(enabled);
    }

    private void setPanelBorder(Border border) {
        panel.setBorder(border);
    }

    public final synchronized void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    private synchronized void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    public final void bindEnabledState(DialogPlacement<?> p) {
        // Example: enabled, mode 2, selected-only clear gives true && (false || false) = false, so
        // the table starts disabled. In mode 1 the table follows the enable box alone.
        p.setTableEnabled(enableBox.isSelected() && (mode == MODE_WITH_LOCATIONS && selectedBox.isSelected() || mode != MODE_WITH_LOCATIONS));
        // Later changes use LibraryStateSync with its selected-only check on, which applies the
        // same rule as the initial state.
        addChangeListener(new LibraryStateSync(this, p, true));
    }

    private void bindEnabledStateFlag(DialogPlacement<?> p, boolean checkMode) {
        p.setTableEnabled(enableBox.isSelected() && (mode == MODE_WITH_LOCATIONS && selectedBox.isSelected() || mode != MODE_WITH_LOCATIONS));
        addChangeListener(new LibraryStateSync(this, p, true));
    }

    /**
     * The table, placed in the panel by its owner, is usable only while the tool is enabled.
     */
    public final void add(DialogPlacement<?> p) {
        bindEnabledState(p);
    }

    public final void bindComponentEnabled(Component c, boolean checkEnabled) {
        // Only the enable box counts here. The ComponentEnabler is built with its selected-only
        // check off, so the second box never affects this component.
        c.setEnabled(enableBox.isSelected());
        addChangeListener(new ComponentEnabler(this, c, false));
    }

    static {
        // Modes 1 and 2 each have two names with equal values, so tests against either name give
        // the same result.
        MODE_SELECTED = 2;
        MODE_DISABLED = 0;
        MODE_WITH_LOCATIONS = 2;
        MODE_ENABLED = 1;
        MODE_SIMPLE = 1;
    }
}
