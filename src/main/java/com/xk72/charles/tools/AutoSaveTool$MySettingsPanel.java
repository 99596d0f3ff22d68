package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings panel for auto-save, covering interval, directory, startup and alignment options, and
 * export format.
 */
class AutoSaveTool$MySettingsPanel extends EnabledToolSettingsPanel<AutoSaveTool$AutoSaveConfiguration> {
    final JTextField tfPath = new JTextField(20);
    private final JTextField tSavePeriod = new JTextField(5);
    private final JCheckBox bStartOnMultiple = new JCheckBox("Start on a multiple of the Save interval");
    private final JCheckBox bEnableOnStartup = new JCheckBox("Enable on startup");
    private final JComboBox<ExportFormatEntry> cExporter = new JComboBox<ExportFormatEntry>();
    final AutoSaveTool owner;

    public AutoSaveTool$MySettingsPanel(AutoSaveTool owner, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.AutoSave.blurb"));
        this.owner = owner;
        setHelp(ctx.getBundle().getString("tools.AutoSave.help"));

        for(ExportFormatEntry exportFormatEntry : AutoSaveTool.getExportFormats()) {
            cExporter.addItem(exportFormatEntry);
        }

        final JButton bBrowse = new JButton("Choose\u2026");
        bBrowse.addActionListener(new AutoSaveBrowseListener(this, owner));

        JPanel panel = new EnableAwareJPanel(LayoutFactory.mediumLayout(null));
        panel.add(new JLabel("Save interval:"));
        panel.add(tSavePeriod, "split 2");
        panel.add(new JLabel("minutes"), "gap 5,growx");
        panel.add(new JLabel("Save to:"));
        panel.add(tfPath, "split 2,growx");
        panel.add(bBrowse);
        panel.add(bEnableOnStartup, "span,left");
        panel.add(bStartOnMultiple, "span,left");
        panel.add(new JLabel("Save type:"));
        panel.add(cExporter, "grow 0");
        add(panel, "pushy 0");

        pMode.bindPanel(panel, false);
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Validation runs only when enabled, so a disabled tool can be saved with blank fields.
        if(pMode.isEnabledSelected()) {
            int period = prefToInt("Save Interval", tSavePeriod.getText());
            // The period also sets the timer interval and the alignment modulus, so it must be
            // positive.
            if(period <= 0) {
                throw new SettingsException("Save Interval", "The period must be greater than 0.");
            }

            if(tfPath.getText().length() <= 0) {
                throw new SettingsException("Save To", "You must enter a save to path.");
            }

            File saveTo = new File(tfPath.getText());
            // Applies the same directory rule that autoSave enforces when it runs.
            if(!(saveTo.exists() && saveTo.isDirectory())) {
                throw new SettingsException("Save To", "Save to path does not exist or is not a directory.");
            }
        }

        // The superclass check runs only after this panel's own checks pass.
        return super.preSave();
    }

    @Override
    protected AutoSaveTool$AutoSaveConfiguration getConfiguration() {
        return (AutoSaveTool$AutoSaveConfiguration) owner.getConfiguration();
    }

    @Override
    protected AutoSaveTool$AutoSaveConfiguration newConfiguration() {
        return new AutoSaveTool$AutoSaveConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        // Applying settings makes the owner cancel and reschedule its timer.
        owner.update();
    }

    @Override
    protected void populate(AutoSaveTool$AutoSaveConfiguration config) {
        config.setSavePath(tfPath.getText());
        config.setSavePeriod(prefToIntSafe(tSavePeriod.getText()));
        config.setEnableOnStartup(bEnableOnStartup.isSelected());
        config.setStartOnMultiple(bStartOnMultiple.isSelected());
        // Stores the description, which findExportFormat maps back to a format when loading.
        config.setExporter(((ExportFormatEntry) cExporter.getSelectedItem()).getDescription());
    }

    @Override
    protected void importConfiguration(AutoSaveTool$AutoSaveConfiguration configuration) {
        bStartOnMultiple.setSelected(configuration.isStartOnMultiple());
        bEnableOnStartup.setSelected(configuration.isEnableOnStartup());
        // A period of zero or less is shown as a blank field.
        tSavePeriod.setText(configuration.getSavePeriod() > 0 ? configuration.getSavePeriod() + "" : "");
        tfPath.setText(configuration.getSavePath());
        // An unknown or null exporter selects the first format.
        cExporter.setSelectedItem(owner.findExportFormat(configuration.getExporter()));
    }
}
