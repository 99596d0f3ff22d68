/*
 * Turns mouse input on the XHTML panel into text selection and context menus. A press with the
 * left button held starts a selection, a drag extends it, and any release ends it. A left click
 * clears the selection, and a double click selects the whole message block under the pointer. A
 * popup trigger on press or release opens the optional menu, and every press first takes keyboard
 * focus.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Element;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.RenderingContext;

public final class SelectionMouseListener extends MouseInputAdapter {
    private final SelectAwareXHTMLPanel panel;
    private final SelectAwareXHTMLPopupMenu popupMenu;

    public SelectionMouseListener(final SelectAwareXHTMLPanel panel, final SelectAwareXHTMLPopupMenu popupMenu) {
        this.panel = panel;
        this.popupMenu = popupMenu;
    }

    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        // 0x10 is AWT's left-button modifier mask, so right or middle clicks leave the selection
        // as it is.
        if ((mouseEvent.getModifiers() & 0x10) != 0x0) {
            final RenderingContext newRenderingContextInstance = this.panel.getSharedContext().newRenderingContextInstance();
            final Box rootBox = this.panel.getRootBox();
            this.panel.clearSelection(rootBox, newRenderingContextInstance);
            // A message block is a non-anonymous div whose class starts with "message ", as the
            // viewer writes it (class='message <source> <type>'). Walking up document parents from
            // the clicked box reaches that div, or null when the click lies outside any message.
            if (mouseEvent.getClickCount() > 1) {
                final MouseEvent mouseEvent2 = mouseEvent;
                Box box;
                Element element;
                for (box = this.panel.find(mouseEvent2); box != null && (box.isAnonymous() || (element = box.getElement()) == null
                        || !"div".equals(element.getTagName())
                        || !element.getAttribute("class").startsWith("message ")); box = box.getDocumentParent()) {
                    // walk up to the enclosing message div
                }
                final Box box3;
                if ((box3 = box) != null) {
                    box3.selectAll();
                    this.panel.repaint(box3.getPaintingBorderEdge(newRenderingContextInstance));
                }
            }
        }
    }

    /**
     * Runs the same upward search as the double-click handler and returns the nearest message div
     * box, or null.
     */
    private Box findMessageBox(final MouseEvent mouseEvent) {
        Box box = null;
        for (Box box2 = this.panel.find(mouseEvent); box2 != null; box2 = box2.getDocumentParent()) {
            Element element;
            if (!box2.isAnonymous() && (element = box2.getElement()) != null && "div".equals(element.getTagName()) && element.getAttribute("class").startsWith("message ")) {
                box = box2;
                break;
            }
        }
        return box;
    }

    @Override
    public final void mousePressed(final MouseEvent mouseEvent) {
        // Takes keyboard focus on a press, so the panel receives key events after it is clicked.
        if (!this.panel.isFocusOwner()) {
            this.panel.requestFocusInWindow();
        }
        // 0x400 is the extended left-button-down mask, so only a left press anchors a new
        // selection at the pointer.
        if ((mouseEvent.getModifiersEx() & 0x400) != 0x0) {
            this.panel.selectionStart(mouseEvent.getX(), mouseEvent.getY());
        }
        // Popup triggers are checked on both press and release because platforms raise them at
        // different times. The source check ignores events that come from other components.
        if (mouseEvent.isPopupTrigger() && mouseEvent.getSource() == this.panel) {
            this.showPopup(mouseEvent);
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent mouseEvent) {
        // Ends the selection for any button, even when no left press started one.
        this.panel.selectionEnd(mouseEvent.getX(), mouseEvent.getY());
        if (mouseEvent.isPopupTrigger() && mouseEvent.getSource() == this.panel) {
            this.showPopup(mouseEvent);
        }
    }

    private void showPopup(final MouseEvent mouseEvent) {
        if (this.popupMenu != null) {
            this.popupMenu.show(mouseEvent);
        }
    }

    @Override
    public final void mouseDragged(final MouseEvent mouseEvent) {
        if ((mouseEvent.getModifiersEx() & 0x400) != 0x0) {
            this.panel.updateSelection(mouseEvent.getX(), mouseEvent.getY());
        }
    }
}
