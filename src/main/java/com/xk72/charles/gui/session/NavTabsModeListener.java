/*
 * Reacts when the user switches navigator tabs. The frame first updates its orientation for the
 * new tab. The selected tab's title is then stored in configuration as the last mode.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class NavTabsModeListener implements ChangeListener {

  private AbstractSessionFrame frame;
  private UserInterfaceConfiguration configuration;

  NavTabsModeListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
    this.frame = frame;
    this.configuration = configuration;
  }

  @Override
  public final void stateChanged(ChangeEvent event) {
    frame.updateOrientation();

    // update last mode
    configuration.setStringProperty("SessionFrame.navTabs.mode", frame.navTabs.getTitleAt(frame.navTabs.getSelectedIndex()));
  }

}
