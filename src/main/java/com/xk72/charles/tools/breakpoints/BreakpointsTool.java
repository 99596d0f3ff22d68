package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BreakpointsTool extends AbstractFilterTool implements LocationSelectingTool, IBreakpointsTool
{
	public BreakpointsTool()
	{
		super(CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.name"));
	}

	private String getBlurbText()
	{
		return context.getBundle().getString("tools.Breakpoints.blurb");
	}

	private String getHelpText()
	{
		return context.getBundle().getString("tools.Breakpoints.help");
	}

	protected final CharlesToolFilter createFilter()
	{
		return new BreakpointsFilter(this);
	}

	public SettingsPanel getSettingsPanel()
	{
		return new BreakpointsTool$MySettingsPanel(this, getName());
	}

	public boolean hasSettingsPanel()
	{
		return true;
	}

	/**
	 * The trailing ellipsis marks an action that opens a dialog.
	 */
	public String getSettingsPanelActionName()
	{
		return "Breakpoint Settings\u2026";
	}

	public Class<? extends Configuration> getConfigurationClass()
	{
		return BreakpointsTool$BreakpointsConfiguration.class;
	}

	public KeyStroke getAccelerator()
	{
		// Shift plus the platform menu key (Cmd on macOS, Ctrl elsewhere) plus K.
		return KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
	}

	/**
	 * Config is updated and saved only when the location set actually changed, which the
	 * true/false result reports.
	 */
	public boolean selectLocation(com.xk72.net.Location location)
	{
		BreakpointsTool$BreakpointsConfiguration c = (BreakpointsTool$BreakpointsConfiguration) getConfiguration();
		if (c.selectLocation(location))
		{
			update();
			context.saveConfig();
			return true;
		}
		return false;
	}

	public boolean deselectLocation(com.xk72.net.Location location)
	{
		BreakpointsTool$BreakpointsConfiguration c = (BreakpointsTool$BreakpointsConfiguration) getConfiguration();
		if (c.deselectLocation(location))
		{
			update();
			context.saveConfig();
			return true;
		}
		return false;
	}

	public boolean isSelectedLocation(com.xk72.net.Location location)
	{
		BreakpointsTool$BreakpointsConfiguration c = (BreakpointsTool$BreakpointsConfiguration) getConfiguration();
		return LocationMatcher.contains(location, c.getBreakpoints());
	}

	/**
	 * Handing off to the event thread keeps Swing updates off the proxy thread that hit the
	 * breakpoint.
	 */
	final synchronized void dispatchBreakpoint(final BreakpointTransaction vd) {
		UIUtils.runOnEventThread(new BreakpointDispatcher(this, vd));
	}

	BreakpointsFrame frame;
}
