/*
 * Periodically exports the proxy's recording session to a directory and clears the session after
 * each successful export. update() is the hub: it applies the enable-on-startup flag once, then
 * either replaces the java.util.Timer with a fresh fixed-rate schedule whose first run comes from
 * nextSaveTime, or cancels it, and fires activation events only when the state changes. autoSave
 * does the export: it picks an exporter by the description stored in AutoSaveConfiguration and
 * writes one file per run. The nested settings panel validates the form, copies it into the
 * configuration and calls update() again so new settings take effect.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SummaryExporterBase;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class AutoSaveTool extends SettingsPanelTool {
    /**
     * Converts savePeriod minutes to milliseconds: the default 15 gives 900000 ms between runs.
     */
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * Non-null while a schedule is running, which is what isActive reports; update() cancels and
     * replaces it on every enabled call, so at most one schedule runs.
     */
    private Timer timer;
    /**
     * Lets the enable-on-startup choice override the stored enabled flag only on the first
     * update() of this instance; later calls keep whatever activate or the settings panel set.
     */
    private boolean startupApplied;

    public AutoSaveTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.AutoSave.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // Platform menu shortcut modifier plus Alt, with the A key.
        int inventory = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        inventory |= InputEvent.ALT_MASK;
        return KeyStroke.getKeyStroke(KeyEvent.VK_A, inventory);
    }

    public SettingsPanel getSettingsPanel() {
        return new MySettingsPanel(this, getName());
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    public boolean isSupportsActivate() {
        return true;
    }

    public boolean isActivatable() {
        return true;
    }

    /**
     * Does nothing when the flag already equals state, so it neither reschedules nor saves;
     * otherwise update() starts or stops the timer and the configuration is persisted.
     */
    public void activate(boolean state) {
        EnabledToolConfiguration configuration = (EnabledToolConfiguration) getConfiguration();
        if(configuration.isToolEnabled() != state) {
            configuration.setToolEnabled(state);
            update();
            context.saveConfig();
        }
    }

    /**
     * Reports whether a timer exists, not the configuration flag, so the two can differ until
     * update() runs.
     */
    public boolean isActive() {
        return timer != null;
    }

    public Class<? extends Configuration> getConfigurationClass() {
        return AutoSaveConfiguration.class;
    }

    /**
     * In aligned mode the first save lands on the next minute of the hour that is a multiple of
     * the period: at 10:07:30 with a period of 15, seconds are cleared, 7 % 15 = 7 and 8 minutes
     * are added, giving 10:15:00; at exactly 10:15 the full period is added, giving 10:30.
     * Otherwise the first save is one period from now.
     */
    private static Date nextSaveTime(final AutoSaveConfiguration config) {
        if(config.isStartOnMultiple()) {
            Calendar saveTime = Calendar.getInstance();
            saveTime.set(Calendar.SECOND, 0);
            saveTime.set(Calendar.MILLISECOND, 0);
            int min = saveTime.get(Calendar.MINUTE);
            int lastMins = min % config.getSavePeriod();
            saveTime.add(Calendar.MINUTE, (config.getSavePeriod() - lastMins));
            return saveTime.getTime();
        } else {
            // Multiplying by the long constant makes the product long, so large periods don't
            // overflow int arithmetic.
            return new Date(System.currentTimeMillis() + config.getSavePeriod() * MILLIS_PER_MINUTE);
        }
    }

    /**
     * No recording session means nothing happens. A missing directory reports an error and turns
     * the tool off through activate(false), which also cancels the timer and saves the
     * configuration. If the target file name already exists the run is skipped quietly and the
     * session is kept.
     */
    void autoSave() {
        Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
        if(session == null) {
            return;
        }

        AutoSaveConfiguration configuration = (AutoSaveConfiguration) getConfiguration();

        File saveTo = new File(configuration.getSavePath());
        if(!saveTo.exists()) {
            context.error("Auto-save directory doesn't exist. Disabling auto-save.");
            activate(false);
        } else {
            SessionExporter exporter = createExporter(configuration);
            String fileName = exporter.getDefaultFileName();
            File saveToFile = new File(saveTo, fileName);
            if(!saveToFile.exists()) {
                try {
                    exporter.exportToFile(session, saveToFile);
                    // Cleared only after the export returns, so a failed export leaves the data in
                    // place for a later run.
                    session.clear();
                    context.status("Auto-saved session.");
                } catch(IOException e) {
                    context.error("Failed to auto-save session: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A null description means the default session-file format; any other string goes through
     * findExportFormat, which falls back to the first listed format for unknown text.
     */
    private SessionExporter createExporter(AutoSaveConfiguration configuration) {
        if(configuration.getExporter() == null) {
            return new SessionFileExporter();
        }

        ExportFormatEntry exportFormatEntry = findExportFormat(configuration.getExporter());
        return exportFormatEntry != null ? exportFormatEntry.createExporter() : new SessionFileExporter();
    }

    /**
     * Cancels any previous timer before making a new one so two schedules never overlap; the
     * period must be positive because Timer rejects zero or negative periods.
     */
    private void scheduleTimer(AutoSaveConfiguration configuration) {
        if(timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        Date date = nextSaveTime(configuration);

        timer.scheduleAtFixedRate(new AutoSaveTimerTask(this), date,
                MILLIS_PER_MINUTE * configuration.getSavePeriod());
    }

    @Override
    public void update() {
        AutoSaveConfiguration configuration = (AutoSaveConfiguration) getConfiguration();
        // Runs once per instance, overwriting the saved enabled flag with the startup preference
        // before the branch below reads it.
        if(!startupApplied) {
            startupApplied = true;
            configuration.setToolEnabled(configuration.isEnableOnStartup());
        }

        if(configuration.isToolEnabled()) {
            // Captured before the timer is replaced, because the new timer would make isActive
            // true; this way activation fires only on an inactive-to-active change, and a
            // reschedule with new settings fires nothing.
            boolean active = isActive();

            if(timer != null) {
                timer.cancel();
            }

            timer = new Timer();

            Date date = nextSaveTime(configuration);

            // Fixed-rate scheduling keeps later runs on the grid set by the first run time; the
            // interval is the period in milliseconds and must be positive, which preSave enforces
            // while the tool is enabled.
            timer.scheduleAtFixedRate(new AutoSaveTimerTask(this), date,
                    MILLIS_PER_MINUTE * configuration.getSavePeriod());
            if(!active) {
                fireToolActivated();
            }
        } else {
            // Only an existing timer is cancelled and reported, so turning off an inactive tool
            // fires no deactivation event.
            if(isActive()) {
                timer.cancel();
                timer = null;
                fireToolDeactivated();
            }
        }
    }

    /**
     * Builds a new list on each call. The order matters: the settings combo box shows it in this
     * order and the first entry is the fallback in findExportFormat. The descriptions are what
     * gets stored in the configuration, so changing one stops saved settings from matching it.
     */
    static List<ExportFormatEntry> getExportFormats() {
        List<ExportFormatEntry> formats = new ArrayList<ExportFormatEntry>();
        formats.add(new ExportFormatEntry(SessionFileExporter.class, "Charles Session File", "serialized"));
        formats.add(new ExportFormatEntry(CsvExporter.class, "Comma Separated File", "csv"));
        formats.add(new ExportFormatEntry(TraceExporter.class, "HTTP Trace File", "trace"));
        formats.add(new ExportFormatEntry(XmlSummaryExporter.class, "XML Summary File", "xml-summary"));
        formats.add(new ExportFormatEntry(SummaryExporterBase.class, "XML Session File", "xml"));
        formats.add(new ExportFormatEntry(JsonSummaryExporter.class, "JSON Summary File", "json-summary"));
        formats.add(new ExportFormatEntry(JsonSessionExporter.class, "JSON Session File", "json"));
        formats.add(new ExportFormatEntry(HarExporter.class, "HTTP Archive", "har"));
        return formats;
    }

    /**
     * Matches by exact description; a null or unknown description returns the first entry rather
     * than null, so callers always get a format.
     */
    ExportFormatEntry findExportFormat(String description) {
        for(ExportFormatEntry exportFormatEntry : getExportFormats()) {
            if(exportFormatEntry.getDescription().equals(description)) {
                return exportFormatEntry;
            }
        }

        return getExportFormats().get(0);
    }

    /**
     * The save folder, the period in minutes and the exporter, stored by its description.
     */
    @XStreamAlias("autoSave")
    public static class AutoSaveConfiguration extends AbstractEnabledToolConfiguration {
        private String savePath;
        /**
         * Minutes between saves; 15 unless the stored configuration says otherwise.
         */
        private int savePeriod = 15;
        /**
         * Selects the aligned start in nextSaveTime instead of one period from now.
         */
        private boolean startOnMultiple;
        private boolean enableOnStartup;
        /**
         * Holds an ExportFormatEntry description, not a class name; null means the default
         * session-file format.
         */
        private String exporter;

        public String getSavePath() {
            return savePath;
        }

        public void setSavePath(String savePath) {
            this.savePath = savePath;
        }

        public int getSavePeriod() {
            return savePeriod;
        }

        public void setSavePeriod(int savePeriod) {
            this.savePeriod = savePeriod;
        }

        public boolean isStartOnMultiple() {
            return startOnMultiple;
        }

        public void setStartOnMultiple(boolean startOnMultiple) {
            this.startOnMultiple = startOnMultiple;
        }

        public boolean isEnableOnStartup() {
            return enableOnStartup;
        }

        public void setEnableOnStartup(boolean enableOnStartup) {
            this.enableOnStartup = enableOnStartup;
        }

        public String getExporter() {
            return exporter;
        }

        public void setExporter(String exporter) {
            this.exporter = exporter;
        }
    }

    static class MySettingsPanel extends EnabledToolSettingsPanel<AutoSaveConfiguration> {
        final JTextField tfPath = new JTextField(20);
        private final JTextField tSavePeriod = new JTextField(5);
        private final JCheckBox bStartOnMultiple = new JCheckBox("Start on a multiple of the Save interval");
        private final JCheckBox bEnableOnStartup = new JCheckBox("Enable on startup");
        private final JComboBox<ExportFormatEntry> cExporter = new JComboBox<ExportFormatEntry>();
        /**
         * Supplies the live configuration and the update() call made from configurationUpdated.
         */
        final AutoSaveTool owner;

        public MySettingsPanel(AutoSaveTool owner, String name) {
            super(name, CharlesContext.getInstance().getBundle().getString("tools.AutoSave.blurb"));
            this.owner = owner;
            setHelp(ctx.getBundle().getString("tools.AutoSave.help"));

            // Filled in getExportFormats order, so the first entry is also what is shown for
            // unknown stored values.
            for(ExportFormatEntry exportFormatEntry : AutoSaveTool.getExportFormats()) {
                cExporter.addItem(exportFormatEntry);
            }

            final JButton bBrowse = new JButton("Choose\u2026");
            bBrowse.addActionListener(new AutoSaveBrowseListener(this, owner));

            JPanel panel = new EnableAwareJPanel(LayoutFactory.labelLayout(null));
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

            pMode.bindComponentEnabled(panel, false);
        }

        /**
         * Checks run only while the tool is enabled in the form: the period must be above zero and
         * the path must name an existing directory. autoSave still re-checks the directory at save
         * time because it can vanish later.
         */
        @Override
        public boolean preSave() throws SettingsException {
            if(pMode.isEnabled()) {
                int period = prefToInt("Save Interval", tSavePeriod.getText());
                if(period <= 0) {
                    throw new SettingsException("Save Interval", "The period must be greater than 0.");
                }

                if(tfPath.getText().length() <= 0) {
                    throw new SettingsException("Save To", "You must enter a save to path.");
                }

                File saveTo = new File(tfPath.getText());
                if(!(saveTo.exists() && saveTo.isDirectory())) {
                    throw new SettingsException("Save To", "Save to path does not exist or is not a directory.");
                }
            }

            return super.preSave();
        }

        @Override
        protected AutoSaveConfiguration getConfiguration() {
            return (AutoSaveConfiguration) owner.getConfiguration();
        }

        @Override
        protected AutoSaveConfiguration newConfiguration() {
            return new AutoSaveConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            // Re-runs update() so a new period, start mode or enabled state reschedules or stops
            // the timer straight away.
            owner.update();
        }

        @Override
        protected void populate(AutoSaveConfiguration config) {
            config.setSavePath(tfPath.getText());
            config.setSavePeriod(prefToIntSafe(tSavePeriod.getText()));
            config.setEnableOnStartup(bEnableOnStartup.isSelected());
            config.setStartOnMultiple(bStartOnMultiple.isSelected());
            // Stores the selected format's description, which findExportFormat later matches back
            // to an entry.
            config.setExporter(((ExportFormatEntry) cExporter.getSelectedItem()).getDescription());
        }

        @Override
        protected void importConfiguration(AutoSaveConfiguration configuration) {
            bStartOnMultiple.setSelected(configuration.isStartOnMultiple());
            bEnableOnStartup.setSelected(configuration.isEnableOnStartup());
            // A period of zero or less shows an empty field, so saving with the tool enabled then
            // requires a real value.
            tSavePeriod.setText(configuration.getSavePeriod() > 0 ? configuration.getSavePeriod() + "" : "");
            tfPath.setText(configuration.getSavePath());
            // An unknown or null stored description selects the first format.
            cExporter.setSelectedItem(owner.findExportFormat(configuration.getExporter()));
        }
    }
}
