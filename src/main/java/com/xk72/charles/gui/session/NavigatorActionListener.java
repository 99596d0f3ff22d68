/*
 * Handles navigator-switch actions. It takes the nodes carried by the action and toggles the
 * frame's nav tab when the command is Sequence or Structure. It then selects those nodes in the
 * frame. Events from any other source are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AbstractSwitchNavigatorAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NavigatorActionListener implements ActionListener {

  private AbstractSessionFrame frame;

  private NavigatorActionListener(AbstractSessionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    if (event.getSource() instanceof AbstractSwitchNavigatorAction) {
      AbstractSwitchNavigatorAction action = (AbstractSwitchNavigatorAction) event.getSource();
      ModelNode[] nodes = action.getNodes();
      if ("Sequence".equals(event.getActionCommand())) {
        AbstractSessionFrame.toggleNavTab(frame);
      } else if ("Structure".equals(event.getActionCommand())) {
        AbstractSessionFrame.toggleNavTab(frame);
      }
      // Selection runs for every command, including commands that toggled nothing.
      frame.select(nodes);
    }
  }

  /**
   * The byte argument is not read; this constructor only forwards to the private one.
   */
  NavigatorActionListener(AbstractSessionFrame frame, byte b) {
    this(frame);
  }

}
