/*
 * Keeps a single, eagerly built array of twelve options, each of which reads and writes one
 * section on both a CharlesConfiguration and a CharlesExport. Exporting copies the chosen options'
 * sections from the configuration into an export. Importing copies back only the sections that are
 * present in the export. readExport and writeExport move an export to and from a file through
 * ConfigurationFiles. readExport also accepts a whole settings file and initialises each present
 * section before returning, so import can hand sections straight to the configuration's setters.
 */
package com.xk72.charles.config;

import com.renleto.util.ConfigurationFiles;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies chosen sections of the settings to and from an export file. Profiles are exports too.
 * Each section is an {@link Option}; its name is the title of its page in the settings dialog,
 * which SettingsDialog uses to find the section of a page.
 */
public class ConfigurationImportExport {
    /**
     * Failed reads and writes are logged here at WARNING level, with the exception, before a null
     * or false return.
     */
    private static final Logger logger = Logger.getLogger("com.xk72.charles.config.ConfigurationImportExport");

    /**
     * Created when the class loads, so the same options serve every caller for the life of the
     * program.
     */
    private static final ConfigurationImportExport instance = new ConfigurationImportExport();

    /**
     * The order of this array sets the order of getOptionsOf's result, and the order in which
     * sections are touched when all options are passed to import or export.
     */
    private final Option<?>[] options;

    private ConfigurationImportExport() {
        // Each display name is the lookup key for getOption, so each name must be unique. The
        // options that are passed this instance are built from a name and a section class alone.
        options = new Option<?>[] {
                new ProxySection(),
                new RecordingSection(),
                new AccessControlOption(this, "Access Control", AccessControlConfiguration.class),
                new ExternalProxySection(),
                new ThrottlingOption(this, "Throttling", ThrottlingConfiguration.class),
                new FocusOption(this, "Focused Hosts", FocusConfiguration.class),
                new ClientSSLCertificatesSection(),
                new ToolSection(),
                new ProtobufOption(this, "Protobuf", ProtobufConfiguration.class),
                new StartupOption(this, "Launch", StartupConfiguration.class),
                new UserInterfaceOption(this, "User Interface", UserInterfaceConfiguration.class),
                new GistIntegrationSection(),
        };
    }

    public static ConfigurationImportExport getInstance() {
        return instance;
    }

    /**
     * Returns the array itself, so a caller writing into it changes the options for every other
     * caller too.
     */
    public Option<?>[] getOptions() {
        return options;
    }

    /**
     * The option with the given name, or null.
     */
    public Option<?> getOption(String name) {
        // Linear search in which the first match wins. A null name matches nothing because
        // equals(null) is false, and a name that differs in case or spacing also misses.
        for (Option<?> option : options) {
            if (option.getDisplayName().equals(name)) {
                return option;
            }
        }
        return null;
    }

    /**
     * The options whose section is present in the export.
     */
    public List<Option<?>> getOptionsOf(CharlesExport export) {
        List<Option<?>> result = new ArrayList<Option<?>>();
        // A section counts as present when the option's getter on the export returns non-null. An
        // export read from a whole settings file therefore has every option present.
        for (Option<?> option : options) {
            if (option.get(export) != null) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * Sections are taken from the configuration in the list's order and stored in the export. The
     * section classes in this file store the object they are given, so the export shares those
     * objects with the live configuration. An option whose section is null in the configuration
     * sets null, which leaves it absent from the export.
     */
    public static void exportOptions(CharlesConfiguration configuration, CharlesExport export, List<? extends Option<?>> options) {
        for (Option<?> option : options) {
            option.set(export, option.get(configuration));
        }
    }

    /**
     * Sections missing from the export leave the configuration as it is.
     */
    public static void importOptions(CharlesExport export, CharlesConfiguration configuration, List<? extends Option<?>> options) {
        // Each present section goes through Option.set. For most of the options defined here, that
        // replaces the configuration's section through its setter; the tool option merges into the
        // existing section instead.
        for (Option<?> option : options) {
            Configuration section = option.get(export);
            if (section != null) {
                option.set(configuration, section);
            }
        }
    }

    /**
     * Reads an export file; a whole settings file is read as an export of all its sections.
     * Returns null, after logging why, when the file cannot be read or holds neither.
     */
    public CharlesExport readExport(File file) {
        Object o;
        try {
            // Any exception ends up here, whether the file is missing or cannot be parsed.
            o = ConfigurationFiles.readFromFile(file);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to read settings export " + file + ": " + e, e);
            return null;
        }
        CharlesExport export;
        if (o instanceof CharlesExport) {
            export = (CharlesExport) o;
        } else if (o instanceof CharlesConfiguration) {
            // A whole settings file is initialised first so that every section exists. All options
            // are then copied out, so every option is present in the resulting export.
            CharlesConfiguration configuration = (CharlesConfiguration) o;
            configuration.init();
            export = new CharlesExport();
            exportOptions(configuration, export, Arrays.asList(options));
        } else {
            // Anything else is rejected here, including a null result, because instanceof is false
            // for null.
            logger.warning("Not a settings export: " + file);
            return null;
        }
        // For a whole settings file this is the second init call on each section, so init must
        // tolerate being called again. The init methods shown only fill in null fields, so a
        // repeated call changes nothing.
        for (Option<?> option : options) {
            Configuration section = option.get(export);
            if (section != null) {
                section.init();
            }
        }
        return export;
    }

    /**
     * Returns false, after logging why, when the file cannot be written.
     */
    public static boolean writeExport(CharlesExport export, File file) {
        try {
            // Returns true only when writeToFile completes without throwing.
            ConfigurationFiles.writeToFile(file, export);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to write settings export " + file + ": " + e, e);
            return false;
        }
    }

    /**
     * One section of the settings, read from and put into a configuration or an export.
     */
    public interface Option<T extends Configuration> {
        /**
         * Used as the lookup key in getOption.
         */
        String getDisplayName();

        Class<T> getConfigurationClass();

        /**
         * get returns null when the section is absent, and callers such as getOptionsOf and
         * importOptions treat null as not present.
         */
        T get(CharlesConfiguration configuration);

        /**
         * The implementations below cast the section to their own type, so passing a section of
         * another type throws ClassCastException.
         */
        void set(CharlesConfiguration configuration, Configuration section);

        T get(CharlesExport export);

        void set(CharlesExport export, Configuration section);
    }

    /**
     * Supplies the name and section class. Subclasses supply only the four accessors.
     */
    public abstract static class AbstractOption<T extends Configuration> implements Option<T> {
        private final String name;
        private final Class<T> configurationClass;

        protected AbstractOption(String name, Class<T> configurationClass) {
            this.name = name;
            this.configurationClass = configurationClass;
        }

        public String getDisplayName() {
            return name;
        }

        public Class<T> getConfigurationClass() {
            return configurationClass;
        }

        /**
         * Any list or box that renders an option with toString shows its display name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The sections of the settings that can be exported; a section not chosen stays null.
     */
    @XStreamAlias("charlesExport")
    public static class CharlesExport {
        /**
         * Unlike the configuration's setters, these setters only assign and fire nothing; an
         * export is a plain container until it is written or imported.
         */
        private StartupConfiguration startupConfiguration;
        private UserInterfaceConfiguration userInterfaceConfiguration;
        private ProxyConfiguration proxyConfiguration;
        private RecordingConfiguration recordingConfiguration;
        private ProtobufConfiguration protobufConfiguration;
        private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
        private ToolConfiguration toolConfiguration;
        private GistIntegrationConfiguration gistIntegrationConfiguration;
        private FocusConfiguration focusConfiguration;
        private ThrottlingConfiguration throttlingConfiguration;
        private ExternalProxyConfiguration externalProxyConfiguration;
        private AccessControlConfiguration accessControlConfiguration;

        public StartupConfiguration getStartupConfiguration() {
            return startupConfiguration;
        }

        public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
            this.startupConfiguration = startupConfiguration;
        }

        public UserInterfaceConfiguration getUserInterfaceConfiguration() {
            return userInterfaceConfiguration;
        }

        public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
            this.userInterfaceConfiguration = userInterfaceConfiguration;
        }

        public ProxyConfiguration getProxyConfiguration() {
            return proxyConfiguration;
        }

        public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
        }

        public RecordingConfiguration getRecordingConfiguration() {
            return recordingConfiguration;
        }

        public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
            this.recordingConfiguration = recordingConfiguration;
        }

        public ProtobufConfiguration getProtobufConfiguration() {
            return protobufConfiguration;
        }

        public void setProtobufConfiguration(ProtobufConfiguration protobufConfiguration) {
            this.protobufConfiguration = protobufConfiguration;
        }

        public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
            return clientSSLCertificatesConfiguration;
        }

        public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
            this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
        }

        public ToolConfiguration getToolConfiguration() {
            return toolConfiguration;
        }

        public void setToolConfiguration(ToolConfiguration toolConfiguration) {
            this.toolConfiguration = toolConfiguration;
        }

        public GistIntegrationConfiguration getGistIntegrationConfiguration() {
            return gistIntegrationConfiguration;
        }

        public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
            this.gistIntegrationConfiguration = gistIntegrationConfiguration;
        }

        public FocusConfiguration getFocusConfiguration() {
            return focusConfiguration;
        }

        public void setFocusConfiguration(FocusConfiguration focusConfiguration) {
            this.focusConfiguration = focusConfiguration;
        }

        public ThrottlingConfiguration getThrottlingConfiguration() {
            return throttlingConfiguration;
        }

        public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
            this.throttlingConfiguration = throttlingConfiguration;
        }

        public ExternalProxyConfiguration getExternalProxyConfiguration() {
            return externalProxyConfiguration;
        }

        public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
            this.externalProxyConfiguration = externalProxyConfiguration;
        }

        public AccessControlConfiguration getAccessControlConfiguration() {
            return accessControlConfiguration;
        }

        public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
            this.accessControlConfiguration = accessControlConfiguration;
        }
    }

    /**
     * Ties "Proxy Settings" to the proxyConfiguration field on both holders. Both set methods cast
     * to ProxyConfiguration.
     */
    private static final class ProxySection extends AbstractOption<ProxyConfiguration> {
        ProxySection() {
            super("Proxy Settings", ProxyConfiguration.class);
        }

        public ProxyConfiguration get(CharlesConfiguration configuration) {
            return configuration.getProxyConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            configuration.setProxyConfiguration((ProxyConfiguration) section);
        }

        public ProxyConfiguration get(CharlesExport export) {
            return export.getProxyConfiguration();
        }

        public void set(CharlesExport export, Configuration section) {
            export.setProxyConfiguration((ProxyConfiguration) section);
        }
    }

    /**
     * Ties "Recording Settings" to the recordingConfiguration field on both holders.
     */
    private static final class RecordingSection extends AbstractOption<RecordingConfiguration> {
        RecordingSection() {
            super("Recording Settings", RecordingConfiguration.class);
        }

        public RecordingConfiguration get(CharlesConfiguration configuration) {
            return configuration.getRecordingConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            configuration.setRecordingConfiguration((RecordingConfiguration) section);
        }

        public RecordingConfiguration get(CharlesExport export) {
            return export.getRecordingConfiguration();
        }

        public void set(CharlesExport export, Configuration section) {
            export.setRecordingConfiguration((RecordingConfiguration) section);
        }
    }

    /**
     * Ties "External Proxies" to the externalProxyConfiguration field on both holders.
     */
    private static final class ExternalProxySection extends AbstractOption<ExternalProxyConfiguration> {
        ExternalProxySection() {
            super("External Proxies", ExternalProxyConfiguration.class);
        }

        public ExternalProxyConfiguration get(CharlesConfiguration configuration) {
            return configuration.getExternalProxyConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            configuration.setExternalProxyConfiguration((ExternalProxyConfiguration) section);
        }

        public ExternalProxyConfiguration get(CharlesExport export) {
            return export.getExternalProxyConfiguration();
        }

        public void set(CharlesExport export, Configuration section) {
            export.setExternalProxyConfiguration((ExternalProxyConfiguration) section);
        }
    }

    /**
     * Ties "Client Certificates" to the clientSSLCertificatesConfiguration field on both holders.
     */
    private static final class ClientSSLCertificatesSection extends AbstractOption<ClientSSLCertificatesConfiguration> {
        ClientSSLCertificatesSection() {
            super("Client Certificates", ClientSSLCertificatesConfiguration.class);
        }

        public ClientSSLCertificatesConfiguration get(CharlesConfiguration configuration) {
            return configuration.getClientSSLCertificatesConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            configuration.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) section);
        }

        public ClientSSLCertificatesConfiguration get(CharlesExport export) {
            return export.getClientSSLCertificatesConfiguration();
        }

        public void set(CharlesExport export, Configuration section) {
            export.setClientSSLCertificatesConfiguration((ClientSSLCertificatesConfiguration) section);
        }
    }

    /**
     * Only the display name "Publish" links this option to its page; the field it reads and writes
     * is gistIntegrationConfiguration.
     */
    private static final class GistIntegrationSection extends AbstractOption<GistIntegrationConfiguration> {
        GistIntegrationSection() {
            super("Publish", GistIntegrationConfiguration.class);
        }

        public GistIntegrationConfiguration get(CharlesConfiguration configuration) {
            return configuration.getGistIntegrationConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            configuration.setGistIntegrationConfiguration((GistIntegrationConfiguration) section);
        }

        public GistIntegrationConfiguration get(CharlesExport export) {
            return export.getGistIntegrationConfiguration();
        }

        public void set(CharlesExport export, Configuration section) {
            export.setGistIntegrationConfiguration((GistIntegrationConfiguration) section);
        }
    }

    /**
     * Imported tool settings are handed to the existing tool configuration one tool at a time,
     * so each tool hears of its new settings.
     */
    private static final class ToolSection extends AbstractOption<ToolConfiguration> {
        ToolSection() {
            super("Tools", ToolConfiguration.class);
        }

        public ToolConfiguration get(CharlesConfiguration configuration) {
            return configuration.getToolConfiguration();
        }

        public void set(CharlesConfiguration configuration, Configuration section) {
            // Requires an initialised configuration: if the tool section were null, the loop below
            // would throw a NullPointerException.
            ToolConfiguration tools = configuration.getToolConfiguration();
            // Importing a section into itself would read and feed the same map; this happens when
            // an export built from this configuration by exportOptions is imported back. Returning
            // early leaves the section unchanged.
            if (tools == section) {
                return;
            }
            // Only tools named in the imported section are touched, with one createConfig call per
            // entry. Tools that the configuration has but the import lacks keep their settings.
            for (Map.Entry<String, Configuration> entry : ((ToolConfiguration) section).getConfigs().entrySet()) {
                tools.createConfig(entry.getKey(), entry.getValue());
            }
        }

        public ToolConfiguration get(CharlesExport export) {
            return export.getToolConfiguration();
        }

        /**
         * On the export side the tool section is stored whole, unlike the merge above.
         */
        public void set(CharlesExport export, Configuration section) {
            export.setToolConfiguration((ToolConfiguration) section);
        }
    }
}
