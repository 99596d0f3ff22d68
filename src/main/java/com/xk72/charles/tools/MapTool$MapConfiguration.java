package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("map")
public class MapTool$MapConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	/**
	 * The list order is the order used when looking for a matching mapping.
	 */
	private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>();
	
	public List<MapTool$MapConfiguration$MapMapping> getMappings() {
		return mappings;
	}
	
	public void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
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
