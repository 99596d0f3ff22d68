package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;

import javax.swing.JSplitPane;

public class MemoryJSplitPane
  extends JSplitPane
{
  /**
  * Creates a split pane whose divider location is initialised from, and kept in sync with,
  * a user interface configuration property.
  */
  public MemoryJSplitPane(int orientation, String dividerLocationConfigurationPropertyName, int defaultDividerLocation)
  {
    super(orientation);

    // read divider location from properties, falling back to the given default
    int dividerLocation = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getIntProperty(
      dividerLocationConfigurationPropertyName,
      defaultDividerLocation);
    // The divider is set before the listener is attached, so this initial value is not written
    // back to the configuration.
    setDividerLocation(dividerLocation);

    // add a listener which syncs the value into the config property
    addPropertyChangeListener(
      JSplitPane.DIVIDER_LOCATION_PROPERTY,
      new IntPropertySaver(this, dividerLocationConfigurationPropertyName));
  }
}
