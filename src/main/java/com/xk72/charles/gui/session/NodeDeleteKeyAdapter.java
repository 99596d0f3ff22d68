/*
 * Deletes from the keyboard. Releasing Backspace or Delete in a navigator removes every node
 * selected in that navigator, one at a time in array order.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.model.ModelNode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class NodeDeleteKeyAdapter extends KeyAdapter {

  private AbstractSessionFrame frame;

  NodeDeleteKeyAdapter(AbstractSessionFrame frame) {
  }

  @Override
  public final void keyReleased(KeyEvent event) {
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
      NavigatorView navigator = NavigatorView.fromComponent(event.getSource());

      // A null selection does nothing, and an empty array loops zero times.
      ModelNode[] nodes = (ModelNode[]) navigator.getSelectedNodes();
      if (nodes != null) {
        for (int i = 0; i < nodes.length; i++) {
          nodes[i].remove();
        }
      }
    }
  }

}
