package com.xk72.charles.tools;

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

/**
 * Dialog form for one local mapping; it edits the held mapping only when save runs.
 */
class MapLocalTool$MapLocalFormPanel extends AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {
	final private LocationField source;
	final JTextField localPath;
	private final JCheckBox caseSensitive;
	
	private MapLocalTool$MapLocalConfiguration$MapLocalMapping value;
	
	public MapLocalTool$MapLocalFormPanel(final Component owner) {
		super("Edit Mapping", owner);
		setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));
		
		source = new LocationField("Map From");
		add(source.getComponent());
		
		localPath = new JTextField(10);
		JButton browseButton = new JButton("Choose");
		caseSensitive = new JCheckBox("Case-sensitive");

		JPanel p = new JPanel(LayoutFactory.createLayout("ins " + UIUtils.getDefaultLayoutConstraints()));
		p.add(new JLabel("Local path:"));
		p.add(localPath, "split 2");
		p.add(browseButton, "growx 0, wmin button");
		p.add(caseSensitive, "skip, span");
		UIUtils.setGroupBoxTitle(p, "Map To");
		add(p);
		
		final String s = ctx.getBundle().getString("tools.MapLocal.editor.blurb");
		// The blurb panel is added only if the bundle gives a non-empty text.
		if (s != null && s.length() > 0) {
			p = new JPanel(LayoutFactory.createLayout());
			p.add(LayoutFactory.createBlurb(s), "width 400lp!, left");
			add(p);
		}
		
		browseButton.addActionListener(new MapLocalBrowseListener(this));
	}
	
	@Override
	public void setValue(final MapLocalTool$MapLocalConfiguration$MapLocalMapping value) {
		// The mapping is kept so that save can write the edited fields back into this same object.
		this.value = value;
		
		source.setLocation(value.getSourceLocation());
		localPath.setText(value.getDest());
		caseSensitive.setSelected(value.isCaseSensitive());
	}
	
	@Override
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// A blank or whitespace-only path is rejected before save, so no mapping is stored without
		// a destination.
		if (localPath.getText() == null || localPath.getText().trim().length() == 0) {
			throw new SettingsException("Local Path", "You must choose a valid local path to map to.");
		}
		
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		// Writes the fields straight into the held mapping, so callers that hold it see the
		// change.
		value.setSourceLocation(source.getLocation());
		// Saved untrimmed; the trim applies only to the blank check.
		value.setDest(localPath.getText());
		value.setCaseSensitive(caseSensitive.isSelected());
		
		return true;
	}

}
