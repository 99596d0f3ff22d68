/*
 * Selects model nodes in the frame that carry a "Select" property when they are added or changed,
 * then removes the property so each request selects the node only once. Removal events are
 * ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;

final class SelectOnAddListener implements ModelDescendantListener {

    private AbstractSessionFrame frame;

    SelectOnAddListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void modelDescendantAdded(ModelEvent modelEvent) {
        final ModelNode subject = modelEvent.getSubject();
        if (subject.getProperty("Select") != null) {
            frame.select(subject);
            subject.removeProperty("Select");
        }
    }

    @Override
    public final void modelDescendantChanged(ModelEvent modelEvent) {
        // For changes the node is taken from the event source, whereas additions use the event
        // subject.
        final ModelNode source = (ModelNode)modelEvent.getSource();
        if (source.getProperty("Select") != null) {
            frame.select(source);
            source.removeProperty("Select");
        }
    }

    @Override
    public final void modelDescendantRemoved(ModelEvent modelEvent) {
    }
}
