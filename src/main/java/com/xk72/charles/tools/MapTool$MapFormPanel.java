package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog form for one remote mapping; it writes into the held mapping only when save runs.
 */
class MapTool$MapFormPanel extends AbstractSettingsFormPanel<MapTool$MapConfiguration$MapMapping> {
	final private LocationField source;
	final private LocationField dest;
	final private JCheckBox preserveHostHeader;
	
	private MapTool$MapConfiguration$MapMapping value;
	
	public MapTool$MapFormPanel(final Component owner) {
		super("Edit Mapping", owner);
		
		setHelp(ctx.getBundle().getString("tools.Map.editor.help"));
		
		source = new LocationField("Map From");
		add(source.getComponent());
		
		dest = new LocationField("Map To");
		add(dest.getComponent());
		
		JPanel p = new JPanel(LayoutFactory.createLayout());
		preserveHostHeader = new JCheckBox("Preserve Host header");
		p.add(preserveHostHeader);
		add(p);
				
		final String s = ctx.getBundle().getString("tools.Map.editor.blurb");
		// The blurb shares the checkbox panel and appears only if the bundle gives a non-empty
		// text.
		if (s != null && s.length() > 0) {
			p.add(LayoutFactory.createBlurb(s), "left");
		}
	}
	
	@Override
	public void setValue(final MapTool$MapConfiguration$MapMapping value) {
		// The mapping is kept so that save can write the edited fields back into this same object.
		this.value = value;
		
		source.setLocation(value.getSourceLocation());
		dest.setLocation(value.getDestLocation());
		
		preserveHostHeader.setSelected(value.isPreserveHostHeader());
	}
	
	@Override
	public MapTool$MapConfiguration$MapMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// No extra checks here, so an empty destination can still be saved.
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		// Writes the fields straight into the held mapping, so callers that hold it see the
		// change.
		value.setSourceLocation(source.getLocation());
		value.setDestLocation(dest.getLocation());
		value.setPreserveHostHeader(preserveHostHeader.isSelected());

		return true;
	}

}
