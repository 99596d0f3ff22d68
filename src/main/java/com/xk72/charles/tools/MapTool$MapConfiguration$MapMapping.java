package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.util.KeepBeanProperties;
import com.xk72.util.Keep;

@XStreamAlias("mapMapping")
@Keep
@KeepBeanProperties
public class MapTool$MapConfiguration$MapMapping implements Toggleable, ProxyHost, Cloneable {
	private Location sourceLocation;
    private Location destLocation;
    /**
     * By default the Host header is not preserved.
     */
    private boolean preserveHostHeader = false;
    private boolean enabled = true;
    
	public MapTool$MapConfiguration$MapMapping() {
	}
	
	public MapTool$MapConfiguration$MapMapping(final Location source, final Location dest) {
		this.sourceLocation = source;
		this.destLocation = dest;
	}
	
	@Deprecated
	public MapTool$MapConfiguration$MapMapping(final String source, final String dest) {
		this.sourceLocation = new Location(source);
		this.destLocation = Location.parseURL(dest);
	}
	
	@Override
	public MapTool$MapConfiguration$MapMapping clone() {
		try {
			// A shallow copy: both Location objects are shared with the original.
			return (MapTool$MapConfiguration$MapMapping) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Unreachable in practice because the class implements Cloneable.
			return null;
		}
	}
	
	   public Location getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(Location dest) {
        this.destLocation = dest;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location source) {
        this.sourceLocation = source;
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }
    
    // Toggleable methods
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    //
    // ProxyHost methods
    //

    @Override
    public Location getLocation() {
    	// Matching is done on the source location only.
    	return getSourceLocation();
    }
    
    
    // Deprecated methods
    
	@Deprecated
	public String getSource() {
		// Always returns null, so only the Location fields are written out.
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		// A null value leaves the current source in place.
		if (source != null) {
			sourceLocation = new Location(source);
		}
	}
    
	@Deprecated
	public String getDest() {
		// Always returns null, like getSource.
		return null;
	}
	
	@Deprecated
	public void setDest(String dest) {
		// A null value leaves the current destination in place.
		if (dest != null) {
			destLocation = Location.parseURL(dest);
		}
	}
}
