/*
 * Applies user interface configuration changes to a session frame reached through a weak config
 * listener. Three settings are handled: the auto-scroll flag, the sequence filter's regex flag,
 * and the cap on transactions kept in the sequence cache.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.cache.NodeCache;
import com.xk72.lib.WeakConfigListener;

import java.beans.PropertyChangeEvent;

final class SessionPropertyHandler extends WeakConfigListener<AbstractSessionFrame> {

  private SessionPropertyHandler(UserInterfaceConfiguration config, AbstractSessionFrame frame) {
    super(config, frame);
  }

  /**
   * Same dispatch as onPropertyChanged, taking the frame and event as arguments.
   */
  private static void applyProperty(AbstractSessionFrame frame, PropertyChangeEvent property) {
    if (property.getPropertyName().equals("autoScroll")) {
      frame.autoScrollSequence = ((Boolean) property.getNewValue()).booleanValue();
    } else if (property.getPropertyName().equals("sequence.filterRegex")) {
      // The filter is reapplied so that the new flag takes effect on the current filter text.
      frame.sequenceFilterRegex = ((Boolean) property.getNewValue()).booleanValue();
      frame.refreshSequenceFilter();
    } else if (property.getPropertyName().equals("sequence.maxTransactions")) {
      NodeCache cache = (NodeCache) frame.sequenceNav.getDataSource();
      cache.setMaxSize(((Integer) property.getNewValue()).intValue());
    }
  }

  @Override
  public final void onPropertyChanged(AbstractSessionFrame frame, PropertyChangeEvent property) {
    // Each new value is unboxed straight from the event, so a null or wrongly typed value throws.
    // Property names other than these three are ignored.
    if (property.getPropertyName().equals("autoScroll")) {
      frame.autoScrollSequence = ((Boolean) property.getNewValue()).booleanValue();
    } else if (property.getPropertyName().equals("sequence.filterRegex")) {
      frame.sequenceFilterRegex = ((Boolean) property.getNewValue()).booleanValue();
      frame.refreshSequenceFilter();
    } else if (property.getPropertyName().equals("sequence.maxTransactions")) {
      // The sequence navigator's data source must be a NodeCache for the new cap to be applied.
      NodeCache cache = (NodeCache) frame.sequenceNav.getDataSource();
      cache.setMaxSize(((Integer) property.getNewValue()).intValue());
    }
  }

  SessionPropertyHandler(UserInterfaceConfiguration config, AbstractSessionFrame frame, byte b) {
    this(config, frame);
  }

}
