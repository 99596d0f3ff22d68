/*
 * Maps URL locations to the viewer types used for a transaction's request and its response. One
 * mapping configuration is fetched from the application's tool configuration under a fixed key, or
 * created there, and then shared by the manager, the edit dialog and the settings panel.
 * getConfigFor looks up a mapping that matches a transaction's location and returns its request or
 * response config, chosen by the flags. useLocation opens an editor for a location, and
 * MappingSaveListener writes the result back. Nested classes hold the config for each direction,
 * the mapping bean, the persisted list, the edit form and the table-based settings panel.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsDialog.SubSettingsDialog;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.xk72.net.ProxyHost;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import java.util.Collection;
import java.util.List;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;
import java.awt.Component;
import java.util.logging.Logger;
import javax.swing.JPanel;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.renleto.util.ObjectUtils;

public final class TransactionViewerContentTypeManager implements LocationUsingTool {
	/**
	 * Property keys built from the fully qualified class name, so renaming or moving the class
	 * changes their text.
	 */
	private static String requestProperty = TransactionViewerContentTypeManager.class.getName() + ".REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
	private static String responseProperty = TransactionViewerContentTypeManager.class.getName() + ".RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

	/**
	 * Shared, mutable configuration. MappingSaveListener reads it through this package-private
	 * field to append new mappings and fire updates.
	 */
	final ViewerContentTypeMappingConfiguration configuration;
	private static final String VIEWER_MAPPINGS_KEY = "Viewer Mappings";
	
	public TransactionViewerContentTypeManager() {
		// The public constructor always binds to the stored configuration and creates it on first
		// use.
		this(TransactionViewerContentTypeManager.getMappingConfiguration(), loadToolName());
	}

	private TransactionViewerContentTypeManager(
			final ViewerContentTypeMappingConfiguration configuration,
			final String toolName) {
		this.configuration = configuration;
		this.toolName = toolName;
	}
	
	private final String toolName;
	
	@Override
	public final String getName() {
		return this.toolName;
	}
	
	public static String loadToolName() {
		return CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.name");
	}

	/**
	 * Returns the configuration stored under VIEWER_MAPPINGS_KEY. If none is stored, it registers
	 * a new empty one under that key. If a stored configuration has a null mappings list, that
	 * list is replaced with an empty one, so callers such as LocationMatcher always get a list to
	 * search.
	 */
	public static ViewerContentTypeMappingConfiguration getMappingConfiguration() {
		ViewerContentTypeMappingConfiguration configuration =
				(ViewerContentTypeMappingConfiguration) 
				CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig(VIEWER_MAPPINGS_KEY);
		if (configuration == null)
		{
			configuration = new ViewerContentTypeMappingConfiguration();
			CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(VIEWER_MAPPINGS_KEY, configuration);
		}
		else
		{
			if (configuration.getMappings() == null)
			{
				configuration.setMappings(new ArrayList<ViewerContentTypeMapping>(0));
			}
		}
		return configuration;
	}
	
	/**
	 * Returns null when the tool is disabled or no mapping matches the transaction's location. It
	 * can also return null when the matching mapping has no config for the chosen side. Only the
	 * FLAG_REQUEST bit is tested: flags of 0x05 pick the request config, while 0x06 or 0 pick the
	 * response config.
	 */
	public final ViewerContentTypeConfig getConfigFor(Transaction transaction, int flags) {
		if (this.configuration.isToolEnabled()) {
			final ViewerContentTypeMapping mapping =
					LocationMatcher.findMatch(
						transaction.toLocation(), 
						this.configuration.getMappings(), true);
			if (mapping != null) {				
				if ((flags & TransactionViewer.FLAG_REQUEST) != 0) {
					return mapping.getRequestType();
				}
				else {
					return mapping.getResponseType();
				}
			}	
		}
		return null;		
	}
	
	@Override
	public final void useLocation(Location location) {
		// Reuses a mapping that matches this location, so the edit changes it in place. The third
		// argument is false here, while getConfigFor passes true.
		ViewerContentTypeMapping vcm = 
				LocationMatcher.findMatch(
					location, 
					this.configuration.getMappings(), 
					false);

		boolean newMapping = false;

		// With no match, a fresh mapping is prefilled with the location and marked new, so the
		// save listener appends it.
		if (vcm == null) {
			vcm = new ViewerContentTypeMapping();
			vcm.setLocation(location);
			newMapping = true;
		}

		// setValue must run before the dialog opens: it loads the mapping into the fields, and the
		// form keeps that same object so that save later writes into it.
		final ViewerContentTypeMappingFormPanel form = new ViewerContentTypeMappingFormPanel(null);
		form.setValue(vcm);

		SubSettingsDialog dialog = new SubSettingsDialog(
				form.getParent(),
				form.getTitle(),
				form);
		// newMapping decides whether the listener appends the mapping; an existing one stays where
		// it already is in the list.
		dialog.addChangeListener(new MappingSaveListener(this, form, newMapping));
		dialog.setVisible(true);
	}

	@Override
	public final boolean isUsingLocation(Location location) {
		return LocationMatcher.matches(
				location, 
				this.configuration.getMappings());
	}

	/**
	 * Viewer choice for one direction of a mapping: the content type, and for protobuf the message
	 * type name and the delimited flag, plus a json flag. protobufDelimited is a boxed Boolean and
	 * may be null, while json is a primitive that defaults to false.
	 */
	@Keep
	@KeepBeanProperties
	public static class ViewerContentTypeConfig implements Cloneable {
	    private TransactionViewer.ViewerContentType type;
	    private String protobufMessageType;
	    private boolean json = false;

	    private Boolean protobufDelimited;

	    public ViewerContentTypeConfig() {
	    }

	    public ViewerContentTypeConfig(
	            TransactionViewer.ViewerContentType type,
	            String protobufMessageType,
	            boolean json,
	            Boolean protobufDelimited) {
	        this.type = type;
	        this.protobufMessageType = protobufMessageType;
	        this.json = json;

	        this.protobufDelimited = protobufDelimited;
	    }

	    public TransactionViewer.ViewerContentType getType() {
	        return this.type;
	    }

	    public void setType(TransactionViewer.ViewerContentType type) {
	        this.type = type;
	    }

	    public String getProtobufMessageType() {
	        return this.protobufMessageType;
	    }

	    public void setProtobufMessageType(String protobufMessageType) {
	        this.protobufMessageType = protobufMessageType;
	    }

	    /**
	     * Returns the boxed value; unboxing a null result into a boolean throws
	     * NullPointerException.
	     */
	    public Boolean isProtobufDelimited() {
	        return protobufDelimited;
	    }

	    public void setProtobufDelimited(Boolean protobufDelimited) {
	        this.protobufDelimited = protobufDelimited;
	    }

	    public boolean isJson() {
	        return this.json;
	    }

	    public void setJson(boolean json) {
	        this.json = json;
	    }
	}

	/**
	 * One row of the mapping table: a location matched against transactions, an enabled flag, and
	 * the request and response viewer configs. New instances start enabled, and the class is
	 * serialized under the alias viewerMapping.
	 */
	@XStreamAlias("viewerMapping")
	@Keep
	@KeepBeanProperties
	public static class ViewerContentTypeMapping implements Toggleable, ProxyHost, Cloneable {
	    private boolean enabled = true;
	    private Location location;

	    private TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType;
	    private TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType;

	    public ViewerContentTypeMapping() {
	    }

	    public ViewerContentTypeMapping(
	            final Location location,
	            final TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType,
	            final TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType) {
	        this.location = location;
	        this.requestType = requestType;
	        this.responseType = responseType;
	    }

	    @Override
	    public ViewerContentTypeMapping clone() {
	        try {
	            return (ViewerContentTypeMapping) super.clone();
	        } catch (CloneNotSupportedException e) {
	            return null;
	        }
	    }

	    @Override
	    public boolean isEnabled() {
	        return this.enabled;
	    }

	    @Override
	    public void setEnabled(final boolean enabled) {
	        this.enabled = enabled;
	    }

	    @Override
	    public Location getLocation() {
	        return this.location;
	    }

	    public void setLocation(final Location location) {
	        this.location = location;
	    }

	    public TransactionViewerContentTypeManager.ViewerContentTypeConfig getRequestType() {
	        return requestType;
	    }

	    public void setRequestType(final TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType) {
	        this.requestType = requestType;
	    }

	    public TransactionViewerContentTypeManager.ViewerContentTypeConfig getResponseType() {
	        return responseType;
	    }

	    public void setResponseType(final TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType) {
	        this.responseType = responseType;
	    }

	    @Override
	    public int hashCode() {
	        // Standard hash with a multiplier of 31; 1231 and 1237 are the values Boolean.hashCode
	        // gives for true and false. The config fields give identity hashes, since
	        // ViewerContentTypeConfig does not override hashCode, and this matches the reference
	        // comparison in equals.
	        final int PRIME = 31;
	        int result = 1;
	        result = PRIME * result + ((this.enabled) ? 1231 : 1237);
	        result = PRIME * result + ((this.location == null) ? 0 : this.location.hashCode());
	        result = PRIME * result + ((this.requestType == null) ? 0 : this.requestType.hashCode());
	        result = PRIME * result + ((this.responseType == null) ? 0 : this.responseType.hashCode());
	        return result;
	    }

	    @Override
	    public boolean equals(final Object object) {
	        if (this == object) {
	            return true;
	        } else if (object == null) {
	            return false;
	        } else if (object instanceof ViewerContentTypeMapping) {
	            final ViewerContentTypeMapping vm = (ViewerContentTypeMapping) object;
	            if (this.enabled != vm.enabled) {
	                return false;
	            }
	            if (this.location == null) {
	                if (vm.location != null) {
	                    return false;
	                }
	            } else if (!this.location.equals(vm.location)) {
	                return false;
	            }
	            // Configs are compared by reference, so two mappings whose configs are equal in
	            // content but are distinct objects are not equal.
	            if (this.requestType != vm.requestType) {
	                return false;
	            }
	            if (this.responseType != vm.responseType) {
	                return false;
	            }
	            return true;
	        }
	        return false;
	    }
	}

	/**
	 * Persisted list of mappings, serialized as viewerMappings, with the tool's enabled flag
	 * inherited from AbstractEnabledToolConfiguration. getUsedLocations exposes the same list as
	 * the locations the tool uses.
	 */
	@XStreamAlias("viewerMappings")
	public static class ViewerContentTypeMappingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
	    private List<TransactionViewerContentTypeManager.ViewerContentTypeMapping> mappings = new ArrayList<>(0);

	    /**
	     * Returns the live list, not a copy; MappingSaveListener appends to it directly.
	     */
	    public List<TransactionViewerContentTypeManager.ViewerContentTypeMapping> getMappings() {
	        return mappings;
	    }

	    public void setMappings(final List<TransactionViewerContentTypeManager.ViewerContentTypeMapping> mappings) {
	        this.mappings = mappings;
	    }

	    @Override
	    public Collection<? extends ProxyHost> getUsedLocations() {
	        return this.getMappings();
	    }

	    public void fireUpdated() {
	        // Fires with null as both the old and the new value. PropertyChangeSupport skips an
	        // event only when both values are non-null and equal, so every call reaches the
	        // listeners.
	        this.propertyChangeSupport.firePropertyChange("configuration", null, null);
	    }
	}

	/**
	 * Edit form for one mapping: a location field plus type editors for the request and the
	 * response. setValue loads a mapping into the fields, save writes the field values back into
	 * that same object, and getValue returns it. No copy is made, so a mapping taken from the
	 * shared list is edited in place.
	 */
	static class ViewerContentTypeMappingFormPanel extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager.ViewerContentTypeMapping> {
	    private static Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");

	    private final LocationField source;
	    private final UrlKeyEncoder requestType;
	    private final UrlKeyEncoder responseType;

	    private TransactionViewerContentTypeManager.ViewerContentTypeMapping value;

	    public ViewerContentTypeMappingFormPanel(
	            final Component parentComponent) {
	        super("Edit Viewer Mapping", parentComponent);

	        this.setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));

	        // source location
	        this.source = new LocationField();
	        this.add(this.source.getComponent());

	        // blurb
	        final String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");
	        if ((blurb != null) && (blurb.length() > 0)) {
	            this.add(LayoutFactory.wrappedText(blurb));
	        }

	        LayoutFactory.addSeparator(this);

	        final JPanel viewPanel = new JPanel(LayoutFactory.labelLayout("hidemode 3"));

	        this.requestType = new UrlKeyEncoder("Request type");
	        this.requestType.addTo(viewPanel, null);

	        this.responseType = new UrlKeyEncoder("Response type");
	        this.responseType.addTo(viewPanel, "gaptop u");

	        this.add(viewPanel);
	    }

	    @Override
	    public void setValue(final TransactionViewerContentTypeManager.ViewerContentTypeMapping value) {
	        this.value = value;
	        // value must not be null, because its location is read at once; its request and
	        // response configs may be null.
	        this.source.setLocation(this.value.getLocation());
	        this.requestType.setConfig(this.value.getRequestType());
	        this.responseType.setConfig(this.value.getResponseType());
	    }

	    @Override
	    public TransactionViewerContentTypeManager.ViewerContentTypeMapping getValue() {
	        return this.value;
	    }

	    @Override
	    public boolean preSave() throws SettingsException {
	        return super.preSave();
	    }

	    @Override
	    public boolean save() {
	        // Always returns true, and it overwrites the location and both configs with whatever
	        // the editors hold now.
	        this.value.setLocation(this.source.getLocation());
	        this.value.setRequestType(this.requestType.getConfig());
	        this.value.setResponseType(this.responseType.getConfig());
	        return true;
	    }
	}

	/**
	 * Settings page that shows all mappings in an editable table, with a toggle to enable the tool
	 * and support for import and export. Rows are edited through a
	 * ViewerContentTypeMappingFormPanel. populate puts the table rows into a configuration, and
	 * importConfiguration loads a copy of the imported mappings into the table.
	 */
	public static class SettingsPanel extends EnabledToolSettingsPanel<TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration> implements ImportExportPanel<TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration> {
	    private final ViewerContentTypeMappingTableModel tableModel;

	    public SettingsPanel() {
	        super(
	                TransactionViewerContentTypeManager.loadToolName(),
	                CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.blurb"));

	        this.setHelp(ctx.getBundle().getString("tools.ViewerContentType.help"));

	        this.tableModel = new ViewerContentTypeMappingTableModel(this);

	        // Import and export come from the panel implementing ImportExportPanel.
	        final DialogPlacement table = new DialogPlacement<>(
	                new CheckColumnTableModel(this.tableModel),
	                new TableColumnConfigurer(this));
	        // Table rows are edited with the same form class that useLocation uses, here with this
	        // panel as parent.
	        table.setRowHandler(new TransactionViewerContentTypeManager.ViewerContentTypeMappingFormPanel(this));
	        table.addTo(this);
	        // Ties the table's enabled state to the superclass's pMode.
	        this.pMode.bindEnabledState(table);

	    }

	    @Override
	    protected TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration getConfiguration() {
	        // Returns the shared stored configuration, created if missing, and not a copy.
	        return TransactionViewerContentTypeManager.getMappingConfiguration();
	    }

	    @Override
	    protected TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration newConfiguration() {
	        return new TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration();
	    }

	    @Override
	    protected void populate(final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration) {
	        configuration.setMappings(this.tableModel.getRows());
	    }

	    @Override
	    protected void configurationUpdated() {
	        // Fires the update on the shared stored configuration, which listeners of that object
	        // observe.
	        TransactionViewerContentTypeManager.getMappingConfiguration().fireUpdated();
	    }

	    @Override
	    protected void importConfiguration(final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration) {
	        // The table rows are replaced with a copy of the imported list, made by
	        // ObjectUtils.cloneList.
	        this.tableModel.setRows(ObjectUtils.cloneList(configuration.getMappings()));
	    }
		    /**
	     * The mappings shown in the table: location, then the request and response viewer types.
	     */
	    static class ViewerContentTypeMappingTableModel extends AbstractRowsTableModel<ViewerContentTypeMapping> {
	        private static final String[] COLUMNS = { "Location", "Request", "Response" };

	        ViewerContentTypeMappingTableModel(SettingsPanel panel) {
	        }

	        @Override
	        public ViewerContentTypeMapping newRow() {
	            // A new row starts enabled, with no location and no configs.
	            return new ViewerContentTypeMapping();
	        }

	        @Override
	        public int getColumnCount() {
	            return COLUMNS.length;
	        }

	        @Override
	        public String getColumnName(int column) {
	            // column must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	            return COLUMNS[column];
	        }

	        @Override
	        public Object getValueAt(int rowIndex, int columnIndex) {
	            // The Request and Response columns show only the viewer type, or null when that
	            // side has no config. For example, a mapping with only a JSON response config
	            // gives null in column 1 and JSON in column 2.
	            ViewerContentTypeMapping mapping = getRowAt(rowIndex);
	            switch (columnIndex) {
	                case 0:
	                    return mapping.getLocation();
	                case 1:
	                    return mapping.getRequestType() != null ? mapping.getRequestType().getType() : null;
	                case 2:
	                    return mapping.getResponseType() != null ? mapping.getResponseType().getType() : null;
	                default:
	                    return null;
	            }
	        }
	    }
	}
}
