package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("mapLocal")
public class MapLocalTool$MapLocalConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	/**
	 * The list order is the order used when looking for a matching mapping.
	 */
	private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<>();
	
	public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
		return mappings;
	}
	
	public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
		// Keeps the caller's list itself, not a copy.
		this.mappings = mappings;
	}
	
	//
	// Location-using tools
	//
	
    @Override
    public Collection<? extends ProxyHost> getUsedLocations() {
        // Every mapping is reported as a used location, disabled ones included.
        return getMappings();
    }
}
