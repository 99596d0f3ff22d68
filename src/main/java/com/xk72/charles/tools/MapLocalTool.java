/*
 * Lets the user map requests for a source location to a local path. The tool holds a
 * MapLocalConfiguration whose MapLocalMapping entries each pair a source Location with a
 * destination path string, an enabled flag and a case-sensitivity flag, and it creates a
 * MapLocalToolFilter as its filter. The settings panel shows the mappings in a two-column table
 * with a check column and edits each row in a MapLocalFormPanel. importConfiguration fills the
 * table and populate writes the rows back. useLocation reuses the form panel to edit the mapping
 * matching a location, or to add a new one prefilled with it.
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

import javax.activation.MimetypesFileTypeMap;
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
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import java.awt.Component;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MapLocalTool extends AbstractFilterTool implements LocationUsingTool {
	private static int menuOrder = 72;
	
	/**
	 * Static, so it is built once when the class initializes and shared by every instance; the
	 * table is read from a classpath resource rather than from a file path.
	 */
	static MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap(MapLocalTool.class.getResourceAsStream("/META-INF/charles.maplocal.mime.types"));
	
	public MapLocalTool() {
		// The display name comes from the resource bundle, so getName and the settings panel title
		// follow the bundle's text.
		super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Alt plus the platform's menu shortcut modifier (Ctrl on most systems, Cmd on macOS) plus
		// L.
		return KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		// A new panel is built on each call, so it holds no state from an earlier opening.
		return new MapLocalTool.MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}
	
	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MapLocalTool.MapLocalConfiguration.class;
	}
	
	@Override
	protected final CharlesToolFilter createFilter() {
		// Final, so subclasses cannot replace the filter type this tool installs.
		return new MapLocalToolFilter();
	}
	
	// Location-using tool methods
	
	@Override
	@SuppressWarnings("unchecked")
    public void useLocation(Location location) {
		MapLocalTool.MapLocalConfiguration config = (MapLocalTool.MapLocalConfiguration) getConfiguration();
		List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings = config.getMappings();
		// The result is cast to the mapping type, which holds because the list only holds
		// MapLocalMapping; null means no mapping matched.
		MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping = (MapLocalTool.MapLocalConfiguration.MapLocalMapping) LocationMatcher.findMatch(location, mappings, false);
		
		// A null owner is passed because this editor is opened from a location, not from the
		// settings panel.
		MapLocalTool.MapLocalFormPanel formPanel = new MapLocalTool.MapLocalFormPanel(null);
		
		if (mapping != null) {
			// MapLocalMapping does not override equals, so indexOf finds this exact object's
			// position, not an equal-looking copy.
			int i = mappings.indexOf(mapping);
			formPanel.editDirect(mapping, new MapLocalMappingSetter(this, mappings, i, config));
		} else {
			// No mapping matched, so a fresh one starts with the defaults (enabled,
			// case-sensitive, no destination) and the chosen location as its source.
			mapping = new MapLocalTool.MapLocalConfiguration.MapLocalMapping();
			mapping.setSourceLocation(location);
			formPanel.editDirect(mapping, new MapLocalMappingAdder(this, mappings, config));
		}
	}
	
	@Override
	public boolean isUsingLocation(Location location) {
		MapLocalTool.MapLocalConfiguration config = (MapLocalTool.MapLocalConfiguration) getConfiguration();
		// Answers from the same mapping list that useLocation searches, so the two agree on which
		// locations count as used.
		return LocationMatcher.matches(location, config.getMappings());
	}
	

@XStreamAlias("mapLocal")
public static class MapLocalConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	/**
	 * Starts as an empty list, so a new configuration has no mappings; setMappings stores whatever
	 * list reference it is given.
	 */
	private List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings = new ArrayList<>();
	
	public List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> getMappings() {
		return mappings;
	}
	
	public void setMappings(List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings) {
		this.mappings = mappings;
	}
	
	//
	// Location-using tools
	//
	
    @Override
    public Collection<? extends ProxyHost> getUsedLocations() {
        // Mappings serve as the used locations because MapLocalMapping implements ProxyHost, with
        // getLocation giving the source side.
        return getMappings();
    }

/**
 * The alias sets the element name used when XStream writes or reads a mapping.
 */
@XStreamAlias("mapLocalMapping")
@Keep
@KeepBeanProperties
public static class MapLocalMapping implements Toggleable, ProxyHost, Cloneable {
	private Location sourceLocation;
	private String dest;
	/**
	 * New mappings start enabled and case-sensitive, whichever constructor builds them.
	 */
	private boolean enabled = true;
	private boolean caseSensitive = true;
	
	public MapLocalMapping() {
	}
	
	/**
	 * enabled is not a parameter here, so it keeps its default of true.
	 */
	public MapLocalMapping(Location source, String dest, boolean caseSensitive) {
	    this.sourceLocation = source;
	    this.dest = dest;
	    this.caseSensitive = caseSensitive;
	}
	
	@Override
	public MapLocalTool.MapLocalConfiguration.MapLocalMapping clone() {
		// Object.clone gives a shallow copy: the clone shares the same sourceLocation object.
		// Because the class implements Cloneable the exception does not arise; the catch only
		// satisfies the checked exception.
		try {
			return (MapLocalTool.MapLocalConfiguration.MapLocalMapping) super.clone();
		} catch (CloneNotSupportedException ex) {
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
        // ProxyHost sees only the source location; dest plays no part in location matching.
        return sourceLocation;
    }
	
	@Deprecated
	public String getSource() {
		// Always returns null; the string source is write-only.
		return null;
	}
	
	@Deprecated
	public void setSource(String source) {
		// A non-null string is parsed into sourceLocation; null leaves the current source
		// unchanged.
		if (source != null) {
			sourceLocation = new Location(source);
		}
	}
}
}

/**
 * Settings page that edits a working table of mappings and hands them to the configuration through
 * populate and importConfiguration.
 */
static class MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool.MapLocalConfiguration> {
    private final MapLocalMappingTableModel tableModel;
	final MapLocalTool tool;
	
	public MySettingsPanel(final MapLocalTool tool, final String name) {
	    super(name, CharlesContext.getInstance().getBundle().getString("tools.MapLocal.blurb"));
	    this.tool = tool;
	    
	    // ctx is inherited from the superclass and supplies the same bundle used for the title and
	    // blurb.
	    setHelp(ctx.getBundle().getString("tools.MapLocal.help"));
	    
	    tableModel = new MapLocalMappingTableModel(this);
	    // The check column is layered over the table model; the configurer receives both the panel
	    // and the tool.
	    DialogPlacement tp = new DialogPlacement<>(new CheckColumnTableModel(tableModel), new MapLocalTableConfigurer(this, tool));
	    tp.setRowHandler(new MapLocalTool.MapLocalFormPanel(this));
	    tp.addTo(this);
	    pMode.add(tp);
	}
	
	@Override
	protected MapLocalTool.MapLocalConfiguration getConfiguration() {
	    return (MapLocalTool.MapLocalConfiguration) tool.getConfiguration();
	}
	
	@Override
	protected MapLocalTool.MapLocalConfiguration newConfiguration() {
		return new MapLocalTool.MapLocalConfiguration();
	}
	
	@Override
	protected void configurationUpdated() {
	    // Runs after the configuration changes so the tool can act on the new mappings.
	    tool.update();
	}

	@Override
	protected void populate(final MapLocalTool.MapLocalConfiguration config) {
	    // The table's rows become the configuration's mapping list.
	    config.setMappings(tableModel.getRows());
	}
	
	@Override
	protected void importConfiguration(final MapLocalTool.MapLocalConfiguration config) {
	    // Rows are loaded from the list that ListUtils.copyList returns for the configuration's
	    // mappings.
	    tableModel.setRows(ListUtils.copyList(config.getMappings()));
	}

	/**
	 * Rows are the mappings; the columns show the source location and the local path.
	 */
	static class MapLocalMappingTableModel extends AbstractRowsTableModel<MapLocalTool.MapLocalConfiguration.MapLocalMapping> {
		/**
		 * The panel argument is not stored.
		 */
		MapLocalMappingTableModel(MySettingsPanel panel) {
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
			MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping = rows.get(rowIndex);
			if (columnIndex == 0) {
				// A mapping with no source yet shows an empty cell instead of failing on toString.
				return mapping.getSourceLocation() != null ? mapping.getSourceLocation().toString() : null;
			}
			// Any column other than 0 shows dest, which is null for a fresh row.
			return mapping.getDest();
		}

		@Override
		public MapLocalTool.MapLocalConfiguration.MapLocalMapping newRow() {
			// Rows added from the table start with the mapping defaults: enabled, case-sensitive,
			// no source or destination.
			return new MapLocalTool.MapLocalConfiguration.MapLocalMapping();
		}
	}
}

/**
 * Form for one mapping: setValue copies the mapping into the fields, and save writes the fields
 * back into that same object.
 */
static class MapLocalFormPanel extends AbstractSettingsFormPanel<MapLocalTool.MapLocalConfiguration.MapLocalMapping> {
	final private LocationField source;
	final JTextField localPath;
	private final JCheckBox caseSensitive;
	
	/**
	 * The mapping given to setValue; getValue returns it and save changes it in place.
	 */
	private MapLocalTool.MapLocalConfiguration.MapLocalMapping value;
	
	public MapLocalFormPanel(final Component owner) {
		super("Edit Mapping", owner);
		setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));
		
		source = new LocationField("Map From");
		add(source.getComponent());
		
		localPath = new JTextField(10);
		JButton browseButton = new JButton("Choose");
		caseSensitive = new JCheckBox("Case-sensitive");

		// The constraints put the text field and the Choose button side by side in one cell, and
		// put the checkbox below them.
		JPanel p = new JPanel(LayoutFactory.labelLayout("ins " + UIUtils.getDefaultLayoutConstraints()));
		p.add(new JLabel("Local path:"));
		p.add(localPath, "split 2");
		p.add(browseButton, "growx 0, wmin button");
		p.add(caseSensitive, "skip, span");
		UIUtils.setGroupBoxTitle(p, "Map To");
		add(p);
		
		final String s = ctx.getBundle().getString("tools.MapLocal.editor.blurb");
		// The blurb panel, fixed at 400lp wide, is added only when the bundle text is non-empty.
		if (s != null && s.length() > 0) {
			p = new JPanel(LayoutFactory.defaultLayout());
			p.add(LayoutFactory.wrappedText(s), "width 400lp!, left");
			add(p);
		}
		
		// Registered after the fields are built, so the listener receives a fully built panel.
		browseButton.addActionListener(new MapLocalBrowseListener(this));
	}
	
	@Override
	public void setValue(final MapLocalTool.MapLocalConfiguration.MapLocalMapping value) {
		// Keeping the object lets save change this same mapping rather than a copy.
		this.value = value;
		
		source.setLocation(value.getSourceLocation());
		localPath.setText(value.getDest());
		caseSensitive.setSelected(value.isCaseSensitive());
	}
	
	@Override
	public MapLocalTool.MapLocalConfiguration.MapLocalMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// A path that is null, empty or only whitespace, such as "   " (length 0 after trim), is
		// rejected before the superclass checks run.
		if (localPath.getText() == null || localPath.getText().trim().length() == 0) {
			throw new SettingsException("Local Path", "You must choose a valid local path to map to.");
		}
		
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		// The path is stored as typed, without trimming, so a value that passed preSave keeps any
		// spaces around it.
		value.setSourceLocation(source.getLocation());
		value.setDest(localPath.getText());
		value.setCaseSensitive(caseSensitive.isSelected());
		
		return true;
	}

}
}
