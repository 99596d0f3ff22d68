package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.util.KeepBeanProperties;
import com.xk72.util.Keep;

@XStreamAlias("mapLocalMapping")
@Keep
@KeepBeanProperties
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements Toggleable, ProxyHost, Cloneable {
	private Location sourceLocation;
	private String dest;
	private boolean enabled = true;
	/**
	 * New mappings start enabled and case-sensitive.
	 */
	private boolean caseSensitive = true;
	
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
	}
	
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location source, String dest, boolean caseSensitive) {
	    this.sourceLocation = source;
	    this.dest = dest;
	    this.caseSensitive = caseSensitive;
	}
	
	@Override
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
		try {
			// A shallow copy: the clone shares the same Location object.
			return (MapLocalTool$MapLocalConfiguration$MapLocalMapping) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Unreachable in practice because the class implements Cloneable.
			return null;
		}
	}
	
	public String getDest() {
		return dest;
	}
	
	public void setDest(String dest) {
		this.dest = dest;
	}
	
	public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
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

	public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
	
	//
    // ProxyHost methods
    //
	
	@Override
	public Location getLocation() {
        // The source location is the one matched against requests.
        return sourceLocation;
    }
	
	@Deprecated
	public String getSource() {
		// Always returns null, so the old string form is never written back out.
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		// Reads the older string form into a Location; a null source leaves the current one in
		// place.
		if (source != null) {
			sourceLocation = new Location(source);
		}
	}
}
