/*
 * Reacts to selection changes in the frame's active navigator by showing the new selection and
 * recording it on the frame. It also moves the "RecordingLimitListener.DontExpire" mark to the
 * node being viewed on its own. Events from other navigators are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.model.ModelNode;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class NavigatorChangeListener implements ChangeListener {

    private AbstractSessionFrame frame;

    NavigatorChangeListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        final NavigatorView navigatorView = NavigatorView.fromComponent(e.getSource());
        if (navigatorView == frame.activeNavigator()) {
            ModelNode[] nodes = (ModelNode[])navigatorView.getSelectedNodes();
            if (nodes != null) {
                // The arrays are compared element by element, so an event carrying the same nodes
                // does not rebuild the view.
                if (frame.selectedNodes == null || !Arrays.equals(nodes, frame.selectedNodes)) {
                    try {
                        // A single node gets its own detail view and the mark; several nodes go to
                        // one view together and none of them is marked.
                        if (nodes.length == 1) {
                            ModelNode node = nodes[0];
                            frame.viewModelNode(node);
                            node.putProperty("RecordingLimitListener.DontExpire", Boolean.TRUE);
                        } else {
                            frame.viewModelNodes(nodes);
                        }
                        // The marks on the previous selection are cleared only after the new view
                        // succeeded. A newly viewed single node that was also in the old selection
                        // keeps its mark.
                        if (frame.selectedNodes != null) {
                            ModelNode[] previousNodes = frame.selectedNodes;
                            for (int i = 0, n = previousNodes.length; i < n; i++) {
                                ModelNode previousNode = previousNodes[i];
                                // Example: old selection [A, B], new [A]: A keeps its mark and B
                                // loses it. With new [A, C], both A and B lose theirs.
                                if (nodes.length != 1 || previousNode != nodes[0]) {
                                    previousNode.removeProperty("RecordingLimitListener.DontExpire");
                                }
                            }
                        }
                        frame.selectedNodes = nodes;
                    } catch (ViewChangeFailedException ex) {
                        // If the view refused the change, the navigator is reset to the previous
                        // selection, which is null if nothing was viewed before.
                        // frame.selectedNodes keeps its old value.
                        navigatorView.selectItems(frame.selectedNodes);
                    }
                }
            } else {
                frame.clearViewer();
            }
            frame.switchSelectionActions();
        }
    }

}
