/*
 * Builds the main window's toolbar once, in the constructor. The recording, throttling and
 * breakpoints toggles work both ways: a user listener pushes each click to the proxy manager or
 * tool, and a model listener pushes outside changes back into the button. Plain buttons wrap the
 * frame's session Actions. The Tools and Settings toggles open popup menus built by their
 * providers. Every button goes through useIcon, so an icon from the toolbar set replaces its text
 * where one exists.
 */
package com.xk72.charles.gui;

import com.ixvedor.session.SessionActions;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The main window's toolbar: recording, throttling and breakpoints switches, the session actions,
 * and the tools and settings popups.
 */
final class SessionPane extends JToolBar {
   /**
    * Icon set name that useIcon passes to IconLoader for every button.
    */
   private static final String ICON_SET = "toolbar";

   final JToggleButton recordButton;
   final JToggleButton throttleButton;
   final JToggleButton breakpointsButton;

   SessionPane(final CharlesFrame frame, final CharlesContext ctx) {
      setFloatable(false);
      UIUtils.styleToolBar(this);
      final ProxyManager proxyManager = ctx.getProxyManager();

      recordButton = toggle("Record", "record", "Start or stop recording into the selected session");
      // Record starts selected only if a session is already recording when the toolbar is built.
      recordButton.setSelected(proxyManager.getRecordingSession() != null);
      // Record starts disabled; SessionButtonEnabler gets this button and is called on each change
      // of the frame's "selectedFrame" property.
      recordButton.setEnabled(false);
      recordButton.addItemListener(new SessionSelectionListener(this, frame, proxyManager));
      frame.addPropertyChangeListener("selectedFrame", new SessionButtonEnabler(this, recordButton));
      // Any non-null recording session selects the button, so recording started or stopped
      // elsewhere shows here too.
      proxyManager.addPropertyChangeListener("recordingSession", new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            recordButton.setSelected(e.getNewValue() != null);
         }
      });
      add(recordButton);

      throttleButton = toggle("Throttle", "throttle", "Start or stop throttling");
      throttleButton.setSelected(proxyManager.isThrottling());
      // An ActionListener fires only on user clicks, not on setSelected. The programmatic update
      // from the "throttling" listener below therefore does not call setThrottling again.
      throttleButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            proxyManager.setThrottling(throttleButton.isSelected());
         }
      });
      proxyManager.addPropertyChangeListener("throttling", new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            // A null or non-Boolean value counts as not throttling.
            throttleButton.setSelected(Boolean.TRUE.equals(e.getNewValue()));
         }
      });
      add(throttleButton);

      IBreakpointsTool breakpointsTool = ctx.getTool(IBreakpointsTool.class);
      breakpointsButton = toggle("Breakpoints", "breakpoints", "Enable or disable breakpoints");
      // Without a breakpoints tool the button is still created for the field, but it is never
      // wired or added to the toolbar.
      if (breakpointsTool != null) {
         breakpointsButton.setSelected(breakpointsTool.isActive());
         breakpointsButton.addItemListener(new BreakpointsItemListener(this, breakpointsTool));
         // Keeps the button in step when the tool is switched on or off from somewhere else.
         breakpointsTool.addToolListener(new ToolListener() {
            public void toolActivated(CharlesTool tool) {
               breakpointsButton.setSelected(true);
            }

            public void toolDeactivated(CharlesTool tool) {
               breakpointsButton.setSelected(false);
            }
         });
         add(breakpointsButton);
      }

      addSeparator();

      // Each JButton shares its Action with the switchboard, so the Action's enabled state and
      // name drive the button.
      SessionActions actions = frame.getActionSwitchboard();
      add(button(actions.clearAction, "clear"));
      add(button(actions.findAction, "find"));

      addSeparator();

      add(button(actions.composeAction, "compose"));
      add(button(actions.repeatAction, "repeat"));
      add(button(actions.validateAction, "validate"));

      addSeparator();

      // Each selection of this toggle builds a fresh menu from ToolsMenuProvider, and the same
      // pattern holds for Settings.
      JToggleButton toolsButton = toggle("Tools", "tools", "Switch tools on or off");
      toolsButton.addItemListener(new PopupMenuItemListener(toolsButton, new ToolsMenuProvider(this, ctx)));
      add(toolsButton);

      JToggleButton settingsButton = toggle("Settings", "settings", "Change settings");
      settingsButton.addItemListener(new PopupMenuItemListener(settingsButton, new SettingsMenuProvider(this, frame)));
      add(settingsButton);
   }

   private static JToggleButton toggle(String text, String iconName, String toolTip) {
      JToggleButton button = new JToggleButton(text);
      button.setToolTipText(toolTip);
      useIcon(button, iconName);
      return button;
   }

   /**
    * The text and tooltip come from the Action, unlike toggle, which sets them directly.
    */
   private static JButton button(Action action, String iconName) {
      JButton button = new JButton(action);
      useIcon(button, iconName);
      return button;
   }

   /**
    * The icon replaces the text where the icon set has one; otherwise the button shows its text.
    */
   private static void useIcon(AbstractButton button, String iconName) {
      Icon icon = IconLoader.getIcon(iconName, ICON_SET);
      if (icon != null) {
         button.setIcon(icon);
         // setHideActionText hides the Action's name on action buttons, and setText(null) clears
         // the plain text of toggles.
         button.setHideActionText(true);
         button.setText(null);
      }
      // Unfocusable buttons leave keyboard focus where it was when clicked.
      button.setFocusable(false);
   }
}
