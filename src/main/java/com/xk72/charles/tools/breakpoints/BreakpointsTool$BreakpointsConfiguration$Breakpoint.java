package com.xk72.charles.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

/**
 * Persisted through XStream under the element name "breakpoint"; new breakpoints start enabled.
 */
@XStreamAlias("breakpoint")
@Keep
public @KeepBeanProperties class BreakpointsTool$BreakpointsConfiguration$Breakpoint implements Toggleable, ProxyHost, Cloneable {
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint()
    {
    }

    /**
     * m is stored as the scheme; the two flags choose whether requests, responses or both are
     * stopped.
     */
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint(final Location location, final String m, final boolean includeRequest, final boolean includeResponse) {
        this.location = location;
        this.scheme = m;
        this.request = includeRequest;
        this.response = includeResponse;
    }

	@Deprecated
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint(String pattern, final String m, final boolean includeRequest, final boolean includeResponse)
    {
	    //noinspection deprecation
	    setPattern(pattern);
        this.scheme = m;
        this.request = includeRequest;
        this.response = includeResponse;
    }

    /**
     * The clone is shallow, so it shares the same Location object. Cloneable is implemented, which
     * means the null return is never reached in practice.
     */
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint clone()
    {
        try
        {
            return (BreakpointsTool$BreakpointsConfiguration$Breakpoint) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

	/**
	 * Always returns null; only the Location is kept, which makes the pattern a write-only input.
	 */
	@Deprecated
    public String getPattern()
    {
        return null;
    }

	@Deprecated
    public void setPattern(String patternString)
    {
		if (patternString != null) {
			location = new Location(patternString);
		}
    }

    public boolean isRequest()
    {
        return request;
    }

    public void setRequest(final boolean request)
    {
        this.request = request;
    }

    public boolean isResponse()
    {
        return response;
    }

    public void setResponse(final boolean response)
    {
        this.response = response;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getScheme()
    {
        return scheme;
    }

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	private Location location;
    private boolean request, response;
    private String scheme;
    private boolean enabled = true;
}
