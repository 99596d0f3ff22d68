/*
 * Lets the user map requests from one location to another. The tool holds a MapConfiguration whose
 * MapMapping entries each pair a source Location with a destination Location, plus
 * preserve-Host-header and enabled flags, and it creates a MapRemoteFilter as its filter. The
 * settings panel lists the mappings in a two-column table with a check column and edits each row
 * in a MapFormPanel. importConfiguration fills the table from the configuration and populate
 * writes the rows back. useLocation opens the same form either on the mapping
 * LocationMatcher.findMatch returns for a location, with a set callback holding its index, or on a
 * fresh mapping prefilled with that location, with an add callback.
 */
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
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ProxyHost;
import java.util.ArrayList;
import java.util.Collection;
import com.xk72.charles.lib.Toggleable;
import com.xk72.util.KeepBeanProperties;
import com.xk72.util.Keep;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;
import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MapTool extends AbstractFilterTool implements LocationUsingTool {
	static final Logger log = Logger.getLogger(MapTool.class.getName());

	private static int toolOrder = 10;
	
	public MapTool() {
		// The display name comes from the resource bundle and is reused as the settings panel
		// title.
		super(CharlesContext.getInstance().getBundle().getString("tools.Map.name"));
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Alt plus the platform's menu shortcut modifier plus M.
		return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		// A new panel is built on each call, so nothing carries over between openings.
		return new MapTool.MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}
	
	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MapTool.MapConfiguration.class;
	}
	
	@Override
	protected final CharlesToolFilter createFilter() {
		// Final, so subclasses keep this filter type.
		return new MapRemoteFilter();
	}
	
	// Location-using tool methods
	
	@Override
    public void useLocation(Location location) {
	    MapTool.MapConfiguration config = (MapTool.MapConfiguration) getConfiguration();
        List<MapTool.MapConfiguration.MapMapping> mappings = config.getMappings();
	    // Null means no mapping matched; the cast holds because the list only holds MapMapping.
	    MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping) LocationMatcher.findMatch(location, mappings, false);
	    
	    // A null owner is passed because this editor is opened from a location, not from the
	    // settings panel.
	    MapTool.MapFormPanel formPanel = new MapTool.MapFormPanel(null);
	    
	    if (mapping != null) {
	        // MapMapping does not override equals, so indexOf locates this exact object.
	        int i = mappings.indexOf(mapping);
	        formPanel.editDirect(mapping, new MapMappingSetCallback(this, mappings, i, config));
	    } else {
	        // A fresh mapping has no destination and an unchecked Host-header option; only the
	        // source is prefilled.
	        mapping = new MapTool.MapConfiguration.MapMapping();
	        mapping.setSourceLocation(location);
	        formPanel.editDirect(mapping, new MapMappingAddCallback(this, mappings, config));
	    }
    }
	
	   @Override
	   public boolean isUsingLocation(Location location) {
	        MapTool.MapConfiguration config = (MapTool.MapConfiguration) getConfiguration();
	        // Uses the same mapping list as useLocation, so both agree on which locations are
	        // used.
	        return LocationMatcher.matches(location, config.getMappings());
	    }

@XStreamAlias("map")
public static class MapConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	/**
	 * Starts empty; setMappings stores the list reference it is given.
	 */
	private List<MapTool.MapConfiguration.MapMapping> mappings = new ArrayList<>();
	
	public List<MapTool.MapConfiguration.MapMapping> getMappings() {
		return mappings;
	}
	
	public void setMappings(List<MapTool.MapConfiguration.MapMapping> mappings) {
		this.mappings = mappings;
	}
	
	//
	// Location-using tools
	//
	
	@Override
	public Collection<? extends ProxyHost> getUsedLocations() {
        // Works because MapMapping implements ProxyHost, with getLocation giving the source.
        return getMappings();
    }

/**
 * The alias sets the XML element name XStream uses for a mapping.
 */
@XStreamAlias("mapMapping")
@Keep
@KeepBeanProperties
public static class MapMapping implements Toggleable, ProxyHost, Cloneable {
	private Location sourceLocation;
    private Location destLocation;
    /**
     * New mappings leave the Host header option off and start enabled.
     */
    private boolean preserveHostHeader = false;
    private boolean enabled = true;
    
	public MapMapping() {
	}
	
	public MapMapping(final Location source, final Location dest) {
		this.sourceLocation = source;
		this.destLocation = dest;
	}
	
	@Deprecated
	public MapMapping(final String source, final String dest) {
		this.sourceLocation = new Location(source);
		// The source is built with the Location constructor, while the destination goes through
		// Location.parseURL.
		this.destLocation = Location.parseURL(dest);
	}
	
	@Override
	public MapTool.MapConfiguration.MapMapping clone() {
		try {
			// Object.clone gives a shallow copy, so the clone shares both Location objects;
			// implementing Cloneable means the catch only satisfies the checked exception.
			return (MapTool.MapConfiguration.MapMapping) super.clone();
		} catch (CloneNotSupportedException ex) {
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
    	// Matching through ProxyHost sees only the source; the destination is not involved.
    	return getSourceLocation();
    }
    
    
    // Deprecated methods
    
	@Deprecated
	public String getSource() {
		// Always returns null; the string source is write-only.
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		// Null is ignored and keeps the current source.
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
		// The string is parsed with Location.parseURL, the same as in the deprecated two-string
		// constructor; null leaves destLocation unchanged.
		if (dest != null) {
			destLocation = Location.parseURL(dest);
		}
	}
}
}

/**
 * Settings page that keeps a working table of mappings and exchanges it with the configuration
 * through populate and importConfiguration.
 */
static class MySettingsPanel extends EnabledToolSettingsPanel<MapTool.MapConfiguration> {
    private final MapMappingTableModel tableModel;
	final MapTool tool;
	
	public MySettingsPanel(final MapTool tool, final String name) {
	    super(name, CharlesContext.getInstance().getBundle().getString("tools.Map.blurb"));
	    this.tool = tool;
	    
	    setHelp(ctx.getBundle().getString("tools.Map.help"));
	    
	    tableModel = new MapMappingTableModel(this);
		// The check column is layered over the table model; this placement is built without a
		// configurer.
		DialogPlacement tp = new DialogPlacement<>(new CheckColumnTableModel(tableModel));
		tp.setRowHandler(new MapTool.MapFormPanel(this));
		tp.addTo(this);
		pMode.add(tp);
	}
	
	@Override
	protected MapTool.MapConfiguration getConfiguration() {
	    return (MapTool.MapConfiguration) tool.getConfiguration();
	}
	
	@Override
	protected MapTool.MapConfiguration newConfiguration() {
		return new MapTool.MapConfiguration();
	}
	
	@Override
    protected void configurationUpdated() {
        // Runs after the configuration changes so the tool can act on the new mappings.
        tool.update();
    }
	
	@Override
	protected void populate(MapTool.MapConfiguration config) {
	    // The table's rows become the configuration's mapping list.
	    config.setMappings(tableModel.getRows());
	}
	
	@Override
	protected void importConfiguration(MapTool.MapConfiguration config) {
	    // Rows come from the list that ListUtils.copyList returns for the configuration's
	    // mappings.
	    tableModel.setRows(ListUtils.copyList(config.getMappings()));
	}

	/**
	 * Rows are the mappings; the columns show the source and destination locations.
	 */
	static class MapMappingTableModel extends AbstractRowsTableModel<MapTool.MapConfiguration.MapMapping> {
		/**
		 * The panel argument is not stored.
		 */
		MapMappingTableModel(MySettingsPanel panel) {
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			// Column 0 is "Map From"; every other index is "Map To".
			return column == 0 ? "Map From" : "Map To";
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			MapTool.MapConfiguration.MapMapping mapping = rows.get(rowIndex);
			// Column 0 shows the source and any other index the destination; a fresh row has
			// neither, so both cells are null.
			Location location = columnIndex == 0 ? mapping.getSourceLocation() : mapping.getDestLocation();
			return location != null ? location.toString() : null;
		}

		@Override
		public MapTool.MapConfiguration.MapMapping newRow() {
			// New rows start enabled, with no locations and the Host-header option off.
			return new MapTool.MapConfiguration.MapMapping();
		}
	}
}

/**
 * Form for one mapping: setValue fills the two location fields and the checkbox, and save writes
 * them back into the same object.
 */
static class MapFormPanel extends AbstractSettingsFormPanel<MapTool.MapConfiguration.MapMapping> {
	final private LocationField source;
	final private LocationField dest;
	final private JCheckBox preserveHostHeader;
	
	/**
	 * The mapping passed to setValue; save changes it in place and getValue returns it.
	 */
	private MapTool.MapConfiguration.MapMapping value;
	
	public MapFormPanel(final Component owner) {
		super("Edit Mapping", owner);
		
		setHelp(ctx.getBundle().getString("tools.Map.editor.help"));
		
		source = new LocationField("Map From");
		add(source.getComponent());
		
		dest = new LocationField("Map To");
		add(dest.getComponent());
		
		JPanel p = new JPanel(LayoutFactory.defaultLayout());
		preserveHostHeader = new JCheckBox("Preserve Host header");
		p.add(preserveHostHeader);
		add(p);
				
		final String s = ctx.getBundle().getString("tools.Map.editor.blurb");
		// The blurb goes into the checkbox's panel, only when the bundle text is non-empty.
		if (s != null && s.length() > 0) {
			p.add(LayoutFactory.wrappedText(s), "left");
		}
	}
	
	@Override
	public void setValue(final MapTool.MapConfiguration.MapMapping value) {
		this.value = value;
		
		source.setLocation(value.getSourceLocation());
		dest.setLocation(value.getDestLocation());
		
		preserveHostHeader.setSelected(value.isPreserveHostHeader());
	}
	
	@Override
	public MapTool.MapConfiguration.MapMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// Adds no checks of its own, so the superclass alone decides whether saving goes ahead.
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		value.setSourceLocation(source.getLocation());
		// Whatever the destination field returns is stored as is.
		value.setDestLocation(dest.getLocation());
		value.setPreserveHostHeader(preserveHostHeader.isSelected());

		return true;
	}

}
}
