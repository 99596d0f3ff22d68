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

import javax.activation.MimetypesFileTypeMap;
import javax.swing.KeyStroke;

public class MapLocalTool extends AbstractFilterTool implements LocationUsingTool {
	private static int menuOrder = 72;
	
	/**
	 * Loaded once per class from a bundled resource, so every mapping of local files shares one
	 * extension-to-type table.
	 */
	static MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap(MapLocalTool.class.getResourceAsStream("/META-INF/charles.maplocal.mime.types"));
	
	public MapLocalTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Alt plus the platform menu key (Command or Ctrl) with L.
		return KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		return new MapLocalTool$MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}
	
	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MapLocalTool$MapLocalConfiguration.class;
	}
	
	@Override
	protected final CharlesToolFilter createFilter() {
		return new MapLocalToolFilter();
	}
	
	// Location-using tool methods
	
	@Override
	@SuppressWarnings("unchecked")
    public void useLocation(Location location) {
		// The cast holds because getConfigurationClass names this configuration type.
		MapLocalTool$MapLocalConfiguration config = (MapLocalTool$MapLocalConfiguration) getConfiguration();
		List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = config.getMappings();
		// Reuses an existing mapping for this location if one matches, so the editor opens on it
		// rather than creating a duplicate.
		MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = (MapLocalTool$MapLocalConfiguration$MapLocalMapping) LocationMatcher.findMatch(location, mappings, false);
		
		MapLocalTool$MapLocalFormPanel formPanel = new MapLocalTool$MapLocalFormPanel(null);
		
		if (mapping != null) {
			int i = mappings.indexOf(mapping);
			// The index lets the setter replace the mapping in place, keeping its position in the
			// list.
			formPanel.editDirect(mapping, new MapLocalMappingSetter(this, mappings, i, config));
		} else {
			// No match, so a new mapping is prefilled with the location and only added to the list
			// when the adder runs.
			mapping = new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
			mapping.setSourceLocation(location);
			formPanel.editDirect(mapping, new MapLocalMappingAdder(this, mappings, config));
		}
	}
	
	@Override
	public boolean isUsingLocation(Location location) {
		MapLocalTool$MapLocalConfiguration config = (MapLocalTool$MapLocalConfiguration) getConfiguration();
		// True when any configured mapping matches the location.
		return LocationMatcher.matches(location, config.getMappings());
	}
	
}
