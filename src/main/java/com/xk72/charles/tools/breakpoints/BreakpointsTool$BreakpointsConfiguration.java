package com.xk72.charles.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Persisted under the element name "breakpoints". The list is handed out live, so callers that
 * change it change the configuration.
 */
@XStreamAlias("breakpoints")
public class BreakpointsTool$BreakpointsConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration
{
    private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = new ArrayList<BreakpointsTool$BreakpointsConfiguration$Breakpoint>();

    public List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> getBreakpoints()
    {
        return breakpoints;
    }

    public void setBreakpoints(List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints)
    {
        this.breakpoints = breakpoints;
    }

	public Collection<? extends ProxyHost> getUsedLocations()
	{
		return getBreakpoints();
	}

	/**
	 * Adds a breakpoint that stops both request and response with no scheme filter, unless the
	 * location is already covered. It returns true only when something was added.
	 */
	public boolean selectLocation(Location location)
	{
		List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = getBreakpoints();
		if (!LocationMatcher.contains(location, breakpoints)) {
			breakpoints.add(new BreakpointsTool$BreakpointsConfiguration$Breakpoint(location, null, true, true));
			return true;
		}
		return false;
	}

	/**
	 * Removes only the first matching breakpoint and reports whether one was found.
	 */
	public boolean deselectLocation(Location location)
	{
		List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = getBreakpoints();
		ProxyHost mapping;
		if ((mapping = LocationMatcher.findExactMatch(location, breakpoints)) != null)
		{
			breakpoints.remove(mapping);
			return true;
		}
		return false;
	}
}
