package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class MapTool extends AbstractFilterTool implements LocationUsingTool {
	static final Logger log = Logger.getLogger(MapTool.class.getName());

	private static int toolOrder = 10;
	
	public MapTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Map.name"));
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Alt plus the platform menu key (Command or Ctrl) with M.
		return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		return new MapTool$MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}
	
	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MapTool$MapConfiguration.class;
	}
	
	@Override
	protected final CharlesToolFilter createFilter() {
		return new MapToolFilter();
	}
	
	// Location-using tool methods
	
	@Override
    public void useLocation(Location location) {
	    // The cast holds because getConfigurationClass names this configuration type.
	    MapTool$MapConfiguration config = (MapTool$MapConfiguration) getConfiguration();
        List<MapTool$MapConfiguration$MapMapping> mappings = config.getMappings();
	    // Looks for an existing mapping on this location so that it is edited rather than
	    // duplicated.
	    MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) LocationMatcher.findMatch(location, mappings, false);
	    
	    MapTool$MapFormPanel formPanel = new MapTool$MapFormPanel(null);
	    
	    if (mapping != null) {
	        int i = mappings.indexOf(mapping);
	        // The index lets the callback replace the mapping in place, keeping its position in
	        // the list.
	        formPanel.editDirect(mapping, new MapMappingSetCallback(this, mappings, i, config));
	    } else {
	        // No match, so a new mapping is prefilled with the location and only added to the list
	        // by the add callback.
	        mapping = new MapTool$MapConfiguration$MapMapping();
	        mapping.setSourceLocation(location);
	        formPanel.editDirect(mapping, new MapMappingAddCallback(this, mappings, config));
	    }
    }
	
	   @Override
	   public boolean isUsingLocation(Location location) {
	        MapTool$MapConfiguration config = (MapTool$MapConfiguration) getConfiguration();
	        // True when any configured mapping matches the location.
	        return LocationMatcher.matches(location, config.getMappings());
	    }

}
