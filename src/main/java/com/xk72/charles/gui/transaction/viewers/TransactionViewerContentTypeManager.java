package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;

/**
 * Chooses which viewer to use for each URL location, from user mappings kept in the tool
 * configuration.
 */
public final class TransactionViewerContentTypeManager implements LocationUsingTool {
	private static String requestProperty = TransactionViewerContentTypeManager.class.getName() + ".REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
	private static String responseProperty = TransactionViewerContentTypeManager.class.getName() + ".RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

	final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;
	/**
	 * This key names the stored configuration entry, so changing it loses existing saved mappings.
	 */
	private static final String VIEWER_MAPPINGS_KEY = "Viewer Mappings";
	
	public TransactionViewerContentTypeManager() {
		this(TransactionViewerContentTypeManager.getMappingConfiguration(), loadToolName());
	}

	private TransactionViewerContentTypeManager(
			final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration,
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
	 * Returns the shared mapping configuration and creates it on first use.
	 */
	public static TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getMappingConfiguration() {
		TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration =
				(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration) 
				CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig(VIEWER_MAPPINGS_KEY);
		// With no stored config yet, a fresh one is registered so that later calls return the same
		// instance.
		if (configuration == null)
		{
			configuration = new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
			CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(VIEWER_MAPPINGS_KEY, configuration);
		}
		else
		{
			// A stored config may come back with a null list; it is replaced so callers never get
			// a null from getMappings.
			if (configuration.getMappings() == null)
			{
				configuration.setMappings(new ArrayList<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(0));
			}
		}
		return configuration;
	}
	
	/**
	 * Returns null when the tool is disabled or no mapping matches, and callers then fall back to
	 * default detection.
	 */
	public final TransactionViewerContentTypeManager$ViewerContentTypeConfig getConfigFor(Transaction transaction, int flags) {
		if (this.configuration.isToolEnabled()) {
			final TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping =
					LocationMatcher.findMatch(
						transaction.toLocation(), 
						this.configuration.getMappings());
			if (mapping != null) {				
				// The REQUEST bit chooses the request config; any other flags, with or without
				// RESPONSE, give the response config.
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
	
	/**
	 * Opens an editor for the mapping at this location, starting a new one if none exists.
	 */
	@Override
	public final void useLocation(Location location) {
		// The false argument is passed through to findMapping.
		TransactionViewerContentTypeManager$ViewerContentTypeMapping vcm = 
				LocationMatcher.findMatch(
					location, 
					this.configuration.getMappings(), 
					false);

		boolean newMapping = false;

		// A new mapping is added to the list only when the dialog is saved, so cancelling adds
		// nothing.
		if (vcm == null) {
			vcm = new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
			vcm.setLocation(location);
			newMapping = true;
		}

		// The null parent makes the dialog parent null too.
		final TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel form = new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(null);
		form.setValue(vcm);

		SettingsDialog$SubSettingsDialog dialog = new SettingsDialog$SubSettingsDialog(
				form.getParent(),
				form.getTitle(),
				form);
		dialog.addChangeListener(new MappingSaveListener(this, form, newMapping));
		dialog.setVisible(true);
	}

	@Override
	public final boolean isUsingLocation(Location location) {
		return LocationMatcher.matches(
				location, 
				this.configuration.getMappings());
	}
}
