/*
 * Makes panels, split panes and tabbed panes non-opaque as they are added to a watched container.
 * It walks down through each such container and registers itself on it, so later additions are
 * handled too. Removing a container unregisters it. A component with its own non-UIResource
 * background keeps its opacity. Otherwise a saved Charles.opaque client property decides if
 * present, and if not the component becomes non-opaque.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.plaf.UIResource;

final class AquaContainerListener implements ContainerListener
{
    @Override
    public final void componentRemoved(ContainerEvent ce)
    {
        Component c = ce.getChild();
        if (c instanceof Container)
        {
            ((Container) c).removeContainerListener(this);
        }
    }

    @Override
    public final void componentAdded(ContainerEvent ce)
    {
        applyOpaqueRecursive(ce.getChild());
    }

    private void applyOpaqueRecursive(Component c)
    {
        // Only these three types are changed or descended into; children of any other container
        // type are not reached.
        if (c instanceof JPanel || c instanceof JSplitPane || c instanceof JTabbedPane)
        {
            JComponent jc = (JComponent) c;
            Boolean wasOpaque = (Boolean) jc.getClientProperty("Charles.opaque");

            Color bg = c.getBackground();
            if (bg == null || bg instanceof UIResource)
            {
                if (wasOpaque != null)
                {
                    jc.setOpaque(wasOpaque);
                }
                else
                {
                    jc.setOpaque(false);
                }
            }

            Container con = (Container) c;
            // Listening here means components added to this container later go through the same
            // treatment.
            con.addContainerListener(this);
            for (Component cc : con.getComponents())
            {
                applyOpaqueRecursive(cc);
            }
        }
    }
}
