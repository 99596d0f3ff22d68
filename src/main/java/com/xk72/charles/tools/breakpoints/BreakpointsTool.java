/*
 * Tool that stops proxied requests or responses at chosen locations so they can be edited. The
 * persisted BreakpointsConfiguration holds a list of Breakpoint entries. Selecting or deselecting
 * a location adds or removes an entry, and update() and saveConfig() then apply and persist the
 * change. dispatchBreakpoint hands each hit to a BreakpointFirer that runs on the Swing event
 * thread. The nested settings panel edits the list through a table and a row form and writes it
 * back into a configuration on save.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;
import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.xk72.charles.lib.Toggleable;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

public class BreakpointsTool extends AbstractFilterTool implements LocationSelectingTool, IBreakpointsTool
{
	public BreakpointsTool()
	{
		// The name is read through CharlesContext.getInstance() because an instance field cannot
		// be used inside the super() call.
		super(CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.name"));
	}

	private String getBlurbText()
	{
		return context.getBundle().getString("tools.Breakpoints.blurb");
	}

	private String getHelpText()
	{
		return context.getBundle().getString("tools.Breakpoints.help");
	}

	protected final CharlesToolFilter createFilter()
	{
		return new BreakpointsFilter(this);
	}

	public SettingsPanel getSettingsPanel()
	{
		return new BreakpointsTool.MySettingsPanel(this, getName());
	}

	public boolean hasSettingsPanel()
	{
		return true;
	}

	public String getSettingsPanelActionName()
	{
		// The Unicode ellipsis marks a menu item that opens a dialog.
		return "Breakpoint Settings\u2026";
	}

	public Class<? extends Configuration> getConfigurationClass()
	{
		return BreakpointsTool.BreakpointsConfiguration.class;
	}

	public KeyStroke getAccelerator()
	{
		// The shortcut is K with Shift plus the platform menu key: Command on macOS, Control
		// elsewhere.
		return KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
	}

	/**
	 * Returns true only when a new breakpoint was added, and only then is the filter updated and
	 * the configuration saved. For example, selecting a location that an existing breakpoint
	 * already covers returns false and changes nothing.
	 */
	public boolean selectLocation(com.xk72.net.Location location)
	{
		BreakpointsTool.BreakpointsConfiguration c = (BreakpointsTool.BreakpointsConfiguration) getConfiguration();
		if (c.selectLocation(location))
		{
			update();
			context.saveConfig();
			return true;
		}
		return false;
	}

	/**
	 * Returns true, and updates and saves, only when findExactMatch finds an entry and that entry
	 * is removed. Otherwise nothing changes.
	 */
	public boolean deselectLocation(com.xk72.net.Location location)
	{
		BreakpointsTool.BreakpointsConfiguration c = (BreakpointsTool.BreakpointsConfiguration) getConfiguration();
		if (c.deselectLocation(location))
		{
			update();
			context.saveConfig();
			return true;
		}
		return false;
	}

	/**
	 * Read-only check with no save, using the same contains test that selectLocation uses to avoid
	 * duplicates.
	 */
	public boolean isSelectedLocation(com.xk72.net.Location location)
	{
		BreakpointsTool.BreakpointsConfiguration c = (BreakpointsTool.BreakpointsConfiguration) getConfiguration();
		return LocationMatcher.contains(location, c.getBreakpoints());
	}

	/**
	 * The hit is wrapped in a BreakpointFirer and run through UIUtils.runOnEventThread, so the
	 * Swing work it does happens on the event thread and not on the calling proxy thread.
	 */
	final synchronized void dispatchBreakpoint(final BreakpointHit vd) {
		UIUtils.runOnEventThread(new BreakpointFirer(this, vd));
	}

	BreakpointsFrame frame;

    /**
     * Settings dialog: the base panel's enable control plus an editable table of breakpoints, with
     * each row edited in BreakpointFormPanel.
     */
    static class MySettingsPanel extends EnabledToolSettingsPanel<BreakpointsTool.BreakpointsConfiguration> {

        public MySettingsPanel(BreakpointsTool tool, String name) {
    	    super(name, CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.blurb"));
    	    this.tool = tool;
    	    // ctx comes from the base panel. The blurb above uses CharlesContext directly because
    	    // it is an argument to super().
    	    setHelp(ctx.getBundle().getString("tools.Breakpoints.help"));

    	    tableModel = new BreakpointsTool.MySettingsPanel.BreakpointsTableModel(this);

    	    // The table model is wrapped in CheckColumnTableModel before DialogPlacement receives
    	    // it. Rows are edited through the BreakpointFormPanel set as the row handler.
    	    DialogPlacement editor = new DialogPlacement<>(new CheckColumnTableModel(tableModel));
    	    editor.setRowHandler(new BreakpointsTool.MySettingsPanel.BreakpointFormPanel(this, this));
    	    editor.addTo(this);
    	    pMode.add(editor);
        }

    	/**
    	 * Reads the tool's live configuration each time instead of keeping its own reference.
    	 */
    	protected BreakpointsTool.BreakpointsConfiguration getConfiguration() {
    		return (BreakpointsTool.BreakpointsConfiguration) tool.getConfiguration();
    	}

    	@Override
    	protected BreakpointsTool.BreakpointsConfiguration newConfiguration() {
    		return new BreakpointsTool.BreakpointsConfiguration();
    	}

    	/**
    	 * After the settings change, the tool re-applies its configuration so the filter uses the
    	 * new breakpoint list.
    	 */
    	protected void configurationUpdated() {
    		tool.update();
    	}

    	/**
    	 * Writes the table rows into the given configuration as its breakpoint list.
    	 */
    	protected void populate(BreakpointsTool.BreakpointsConfiguration configuration) {
    		configuration.setBreakpoints(tableModel.getRows());
    	}

    	/**
    	 * The reverse of populate: loads the table from the configuration's list passed through
    	 * ListUtils.copyList.
    	 */
    	protected void importConfiguration(BreakpointsTool.BreakpointsConfiguration configuration) {
    		tableModel.setRows(ListUtils.copyList(configuration.getBreakpoints()));
    	}

        private final BreakpointsTool.MySettingsPanel.BreakpointsTableModel tableModel;
        final BreakpointsTool tool;

        /**
         * Rows are the breakpoints; the columns show the location, the method and whether requests
         * and responses are stopped.
         */
        static class BreakpointsTableModel extends AbstractRowsTableModel<BreakpointsTool.BreakpointsConfiguration.Breakpoint> {
            private static final String[] COLUMNS = { "Location", "Method", "Request", "Response" };

            BreakpointsTableModel(MySettingsPanel panel) {
            }

            @Override
            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public String getColumnName(int column) {
                return COLUMNS[column];
            }

            @Override
            public Class<?> getColumnClass(int column) {
                // Columns 2 and 3 (Request, Response) report Boolean, which JTable shows as
                // checkboxes. Columns 0 and 1 are text.
                return column >= 2 ? Boolean.class : String.class;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                BreakpointsTool.BreakpointsConfiguration.Breakpoint breakpoint = rows.get(rowIndex);
                // Column 3, and any index above it, reaches the default branch and returns
                // isResponse.
                switch (columnIndex) {
                    case 0:
                        // A breakpoint with no location gets a null cell instead of a
                        // NullPointerException.
                        return breakpoint.getLocation() != null ? breakpoint.getLocation().toString() : null;
                    case 1:
                        // The Method column shows the scheme field, which the form fills with a
                        // method such as GET or POST, or null when none is chosen.
                        return breakpoint.getScheme();
                    case 2:
                        return breakpoint.isRequest();
                    default:
                        return breakpoint.isResponse();
                }
            }

            @Override
            public BreakpointsTool.BreakpointsConfiguration.Breakpoint newRow() {
                // A new row has no location and no method, has request and response off, and is
                // enabled. preSave therefore rejects it until one box is ticked.
                return new BreakpointsTool.BreakpointsConfiguration.Breakpoint();
            }
        }

        static class BreakpointFormPanel extends AbstractSettingsFormPanel<BreakpointsTool.BreakpointsConfiguration.Breakpoint>
        {
            public BreakpointFormPanel(BreakpointsTool.MySettingsPanel panel, Component editedComponent)
            {
                super("Edit Breakpoint", editedComponent);
                this.panel = panel;
                setHelp(ctx.getBundle().getString("tools.Breakpoints.editor.help"));

                // The editable combo accepts any typed text. The null item gives "no method", and
                // GET and POST are ready-made choices.
                scheme = new JComboBox<String>();
                scheme.setEditable(true);
                scheme.addItem(null);
                scheme.addItem("GET"); //$NON-NLS-1$
                scheme.addItem("POST"); //$NON-NLS-1$

        	    location = new BreakpointSchemeRow(this, panel);
                add(location.getComponent());

                request = new JCheckBox("Request");
                response = new JCheckBox("Response");

                add(request, "span,split 2");
                add(response);

                final String blurb = ctx.getBundle().getString("tools.Breakpoints.editor.blurb");
                // The blurb is added only when the bundle returns non-empty text.
                if (blurb != null && blurb.length() > 0)
                {
                    add(LayoutFactory.wrappedText(blurb), "span,left,growx");
                }
            }

            /**
             * The form keeps the breakpoint object itself. Its controls are filled from it, and
             * save later writes back into this same instance.
             */
            public void setValue(BreakpointsTool.BreakpointsConfiguration.Breakpoint b)
            {
                this.b = b;
        	    location.setLocation(b.getLocation());
                request.setSelected(b.isRequest());
                response.setSelected(b.isResponse());
                scheme.setSelectedItem(b.getScheme());
            }

            public BreakpointsTool.BreakpointsConfiguration.Breakpoint getValue()
            {
                return b;
            }

            /**
             * Rejects a breakpoint with neither box ticked before the base checks run. For
             * example, a fresh row from newRow has both off, so the user must tick at least one.
             */
            public boolean preSave() throws SettingsException
            {
                if (!request.isSelected() && !response.isSelected())
                {
                    throw new SettingsException("Please choose to break on the Request or Response or both.");
                }
                return super.preSave();
            }

            /**
             * Copies every control into b and always reports success, because the required-choice
             * check already ran in preSave.
             */
            public boolean save()
            {
        		b.setLocation(location.getLocation());
                b.setRequest(request.isSelected());
                b.setResponse(response.isSelected());
                // For an editable combo the typed text arrives as a String, so the cast holds. The
                // blank entry gives null.
                b.setScheme((String) scheme.getSelectedItem());
                return true;
            }

            private BreakpointsTool.BreakpointsConfiguration.Breakpoint b;
            private final LocationField location;
            final JComboBox<String> scheme;
            private final JCheckBox request, response;
            final BreakpointsTool.MySettingsPanel panel;
        }
    }

    /**
     * Stored under the XStream alias "breakpoints". The breakpoint list doubles as the set of
     * locations the tool uses.
     */
    @XStreamAlias("breakpoints")
    public static class BreakpointsConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration
    {
        /**
         * Starts as an empty list; it becomes null only if setBreakpoints is given null.
         */
        private List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints = new ArrayList<BreakpointsTool.BreakpointsConfiguration.Breakpoint>();

        public List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> getBreakpoints()
        {
            // Returns the stored list itself, so selectLocation and deselectLocation change the
            // configuration in place.
            return breakpoints;
        }

        public void setBreakpoints(List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints)
        {
            this.breakpoints = breakpoints;
        }

    	public Collection<? extends ProxyHost> getUsedLocations()
    	{
    		// Each Breakpoint is a ProxyHost, so the breakpoint list itself serves as the
    		// used-locations collection.
    		return getBreakpoints();
    	}

    	public boolean selectLocation(Location location)
    	{
    		List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints = getBreakpoints();
    		if (!LocationMatcher.contains(location, breakpoints)) {
    			// A breakpoint added from a selected location has no method set and stops both the
    			// request and the response.
    			breakpoints.add(new BreakpointsTool.BreakpointsConfiguration.Breakpoint(location, null, true, true));
    			return true;
    		}
    		return false;
    	}

    	public boolean deselectLocation(Location location)
    	{
    		List<BreakpointsTool.BreakpointsConfiguration.Breakpoint> breakpoints = getBreakpoints();
    		ProxyHost mapping;
    		if ((mapping = LocationMatcher.findExactMatch(location, breakpoints)) != null)
    		{
    			breakpoints.remove(mapping);
    			return true;
    		}
    		return false;
    	}

        @XStreamAlias("breakpoint")
        @Keep
        public static @KeepBeanProperties class Breakpoint implements Toggleable, ProxyHost, Cloneable {
            public Breakpoint()
            {
            }

            public Breakpoint(final Location location, final String m, final boolean includeRequest, final boolean includeResponse) {
                this.location = location;
                this.scheme = m;
                this.request = includeRequest;
                this.response = includeResponse;
            }

        	/**
        	 * Older pattern-string form: setPattern turns a non-null pattern into a Location, and
        	 * a null pattern leaves location null.
        	 */
        	@Deprecated
            public Breakpoint(String pattern, final String m, final boolean includeRequest, final boolean includeResponse)
            {
        	    //noinspection deprecation
        	    setPattern(pattern);
                this.scheme = m;
                this.request = includeRequest;
                this.response = includeResponse;
            }

            /**
             * Object.clone makes a shallow copy, so the original and the clone share one Location.
             * The catch cannot run while the class implements Cloneable.
             */
            public BreakpointsTool.BreakpointsConfiguration.Breakpoint clone()
            {
                try
                {
                    return (BreakpointsTool.BreakpointsConfiguration.Breakpoint) super.clone();
                }
                catch (CloneNotSupportedException e)
                {
                    return null;
                }
            }

        	/**
        	 * Always returns null, even after setPattern, because the pattern is kept only as a
        	 * Location.
        	 */
        	@Deprecated
            public String getPattern()
            {
                return null;
            }

        	/**
        	 * A null pattern is ignored, and any existing location is kept.
        	 */
        	@Deprecated
            public void setPattern(String patternString)
            {
        		if (patternString != null) {
        			location = new Location(patternString);
        		}
            }

            public boolean isRequest()
            {
                return request;
            }

            public void setRequest(final boolean request)
            {
                this.request = request;
            }

            public boolean isResponse()
            {
                return response;
            }

            public void setResponse(final boolean response)
            {
                this.response = response;
            }

            public boolean isEnabled()
            {
                return enabled;
            }

            public void setEnabled(final boolean enabled)
            {
                this.enabled = enabled;
            }

            public String getScheme()
            {
                return scheme;
            }

        	public void setScheme(String scheme)
        	{
        		this.scheme = scheme;
        	}

        	public Location getLocation() {
        		return location;
        	}

        	public void setLocation(Location location) {
        		this.location = location;
        	}

        	private Location location;
            private boolean request, response;
            private String scheme;
            /**
             * New breakpoints start enabled, while request and response start false.
             */
            private boolean enabled = true;
        }
    }
}
