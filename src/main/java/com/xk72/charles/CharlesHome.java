/*
 * Finds the configuration file and the per-user data directory, and reads, writes and backs up the
 * configuration and the named profiles kept in that directory's profiles folder. Each location is
 * chosen in a fixed order: first a system property, then platform-specific paths, then a
 * home-directory fallback, with a leading ~ replaced by user.home. loadConfiguration works through
 * several sources in turn and always returns an initialised configuration, and both save methods
 * write through FileCopier.writeAtomically. Each profile is a file named by its encoded profile
 * name plus .cfg.xml; "default" is always listed and cannot be deleted or renamed here.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.nativesupport.NativeLibraryLoader;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.charles.repeat.FileCopier;
import com.renleto.util.ConfigurationFiles;
import com.renleto.util.FileProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Locates the Charles configuration file and data directory, and manages saved profiles.
 */
public final class CharlesHome {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.ConfigurationManager");

    private static final String USER_CONFIG_PATH = "~/.charles.config";
    private static final String WINDOWS_CONFIG_RELATIVE = "\\Charles\\charles.config";
    private static final String MAC_PREFERENCES_PATH = "~/Library/Preferences/com.xk72.charles.config";
    private static final String SYSTEM_PREFERENCES_PATH = "/Library/Preferences/com.xk72.charles.config";
    private static final String USER_DATA_DIR = "~/.charles";
    private static final String WINDOWS_DATA_SUBPATH = "\\Charles\\data";
    private static final String MAC_APP_SUPPORT_USER = "~/Library/Application Support/Charles/";
    private static final String MAC_APP_SUPPORT_SYSTEM = "/Library/Application Support/Charles/";
    private static final String PROFILE_SUFFIX = ".cfg.xml";

    private static String currentProfile = "default";

    /**
     * getSettingsDirectory() runs here during class initialisation, before the dataDirectory line
     * below. That field must keep no initializer, or it would be reset to null after being filled
     * here. The writability check, and any error dialog, can therefore happen as soon as this
     * class is first used.
     */
    private static final File profilesDir = new File(new File(getSettingsDirectory()), "profiles");
    /**
     * Cached result of getSettingsDirectory(); null until the first call.
     */
    private static String dataDirectory;

    /**
     * Removes the suffix by length and decodes what is left: "work.cfg.xml" (12 characters) minus
     * 8 gives "work". The name must end in the suffix; a name shorter than 8 characters makes
     * substring throw.
     */
    private static String profileNameFromFile(File profileFile) {
        String name = profileFile.getName().substring(0, profileFile.getName().length() - PROFILE_SUFFIX.length());
        return StringUtils.decodeFileName(name);
    }

    /**
     * A null name maps to the same file as "default", "default.cfg.xml". Other names pass through
     * StringUtils.encodeFileName before the suffix is added.
     */
    private static File profileFile(String name) {
        if (name == null)
            return new File(profilesDir, "default" + PROFILE_SUFFIX);
        return new File(profilesDir, StringUtils.encodeFileName(name, false) + PROFILE_SUFFIX);
    }

    /**
     * Order of choice: the charles.data property; on Windows, APPDATA plus WINDOWS_DATA_SUBPATH,
     * or ~/.charles when APPDATA is unset; on macOS, the user Application Support folder; on any
     * other platform, ~/.charles.
     */
    public static String getSettingsDirectory() {
        if (dataDirectory == null) {
            String dir;
            if (System.getProperty("charles.data") != null) {
                dir = expandHome(System.getProperty("charles.data"));
            } else {
                if (NativeLibraryLoader.isWindows()) {
                    if ((dir = getEnvironmentVariable("APPDATA")) != null)
                        dir = dir + WINDOWS_DATA_SUBPATH;
                    else
                        dir = expandHome(USER_DATA_DIR);
                } else if (MacOSIntegrations.isSupported()) {
                    dir = expandHome(MAC_APP_SUPPORT_USER);
                } else {
                    dir = expandHome(USER_DATA_DIR);
                }
            }
            // Stored before the check runs, so the path stays cached even when the check fails.
            // The failure is reported rather than thrown, and later calls skip the check.
            dataDirectory = dir;
            checkDataDirWritable(dir);
        }
        return dataDirectory;
    }

    /**
     * Reports the problem through the context's error method instead of throwing, so the caller
     * goes on with a directory it cannot write to.
     */
    private static void checkDataDirWritable(String dir) {
        if (!FileCopier.canWriteDirectory(new File(dir))) {
            CharlesContext.getInstance().error("Error Accessing Application Data", "Unable to write to " + dir + "\n\nCheck that Charles has write permissions to this directory.  Various features in Charles such as Profile management and SSL Proxying will " +
                    "not work correctly.");
        }
    }

    /**
     * Same precedence as getSettingsDirectory(), but it neither caches the result nor checks
     * writability.
     */
    private static String resolveDataDirectory() {
        String dir;
        if (System.getProperty("charles.data") != null) {
            dir = expandHome(System.getProperty("charles.data"));
        } else {
            if (NativeLibraryLoader.isWindows()) {
                if ((dir = getEnvironmentVariable("APPDATA")) != null)
                    dir = dir + WINDOWS_DATA_SUBPATH;
                else
                    dir = expandHome(USER_DATA_DIR);
            } else if (MacOSIntegrations.isSupported()) {
                dir = expandHome(MAC_APP_SUPPORT_USER);
            } else {
                dir = expandHome(USER_DATA_DIR);
            }
        }
        return dir;
    }

    /**
     * Only a Throwable from System.getenv, such as a SecurityException, triggers the native
     * lookup; a variable that is simply unset returns null without it.
     */
    private static String getEnvironmentVariable(String name) {
        try {
            return System.getenv(name);
        } catch (Throwable t) {
            return NativeUtils.getEnvironmentVariable(name);
        }
    }

    /**
     * On Windows, uses ALLUSERSAPPDATA, or ALLUSERSPROFILE if that is unset, plus the data
     * subpath; on Linux, /etc/charles; on macOS, the system Application Support folder. Returns
     * null on any other platform, or on Windows when neither variable is set.
     */
    public static String getApplicationDirectory() {
        if (NativeLibraryLoader.isWindows()) {
            String dir = getEnvironmentVariable("ALLUSERSAPPDATA");
            if (dir == null) dir = getEnvironmentVariable("ALLUSERSPROFILE");
            if (dir != null)
                return dir + WINDOWS_DATA_SUBPATH;

        } else if (NativeLibraryLoader.isLinux()) {
            return "/etc/charles";
        } else if (MacOSIntegrations.isSupported()) {
            return MAC_APP_SUPPORT_SYSTEM;
        }
        return null;
    }

    /**
     * Always writes to the first candidate path, not to the file loadConfiguration found, so a
     * configuration read from a fallback location is saved to the preferred one.
     */
    static void saveConfiguration(final CharlesConfiguration config) throws IOException {
        File configFile = new File(findConfigFile(false));
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SAVE CONFIG: " + configFile.getAbsolutePath());
        }

        try {
            FileCopier.writeAtomically(configFile, new FileProcessor() {
                public void process(File file) {
                    ConfigurationFiles.writeToFile(file, config);
                }
            });
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to save Charles configuration: " + ex, ex);
            throw ex;
        }
    }

    /**
     * A null profile writes default.cfg.xml. With overwrite false, only a file that exists at the
     * time of this check blocks the write.
     */
    static void saveProfile(final CharlesConfiguration config, String profile, boolean overwrite) throws IOException {
        File profileFile = profileFile(profile);
        if (!overwrite && profileFile.exists()) {
            throw new IOException("Not permitted to overwrite existing profile " + profile);
        }

        try {
            FileCopier.writeAtomically(profileFile(profile), new FileProcessor() {
                public void process(File file) {
                    ConfigurationFiles.writeToFile(file, createExport(config));
                }
            });
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to save Charles profile - " + profile + ": " + ex, ex);
            throw ex;
        }
    }

    /**
     * Exports every option the import/export instance lists, then clears the startup,
     * user-interface and gist-integration sections, so a saved profile carries none of them.
     */
    private static CharlesExport createExport(CharlesConfiguration config) {
        CharlesExport export = new CharlesExport();
        ConfigurationImportExport.exportOptions(config, export, Arrays.asList(ConfigurationImportExport.getInstance().getOptions()));
        export.setStartupConfiguration(null);
        export.setUserInterfaceConfiguration(null);
        export.setGistIntegrationConfiguration(null);
        return export;
    }

    /**
     * Sources in order: the first existing candidate file, or else the first candidate; then
     * charles.config in the working directory; then a new configuration filled from the legacy
     * properties file named by charles.properties, which defaults to charles.properties. A missing
     * properties file is ignored without a warning.
     */
    static CharlesConfiguration loadConfiguration() {
        CharlesConfiguration config = null;
        String configFile = findConfigFile(true);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("LOAD CONFIG: " + new File(configFile).getAbsolutePath());
        }

        config = readConfigFile(new File(configFile));
        // Only a main file that was read successfully is backed up; the working-directory fallback
        // is never backed up.
        if (config != null) backupConfigFile(new File(configFile));
        if (config == null) config = readConfigFile(new File("charles.config"));

        if (config == null)  {
            config = new CharlesConfiguration();

            String propsFile = System.getProperty("charles.properties");
            if (propsFile == null) {
                propsFile = "charles.properties";
            }
            Properties props = new Properties();
            try {
                props.load(new FileInputStream(propsFile));
                config.loadLegacyProperties(props);
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Error loading old charles.properties file", ex);
            }
        }

        // init() runs on whichever configuration came out of the steps above.
        config.init();
        return config;
    }


    /**
     * With checkForExistence false, returns the preferred path. Otherwise returns the first
     * candidate that exists, or the first candidate if none exists. For example, on macOS with
     * only the system preferences file present, the system path is returned.
     */
    private static String findConfigFile(boolean checkForExistence) {
        List<String> options = candidateConfigFiles();
        if (!checkForExistence) return options.get(0);

        for (String option : options) {
            File file;
            if ((file = new File(option)).exists()) {
                return option;
            }
        }

        return options.get(0);
    }

    /**
     * When the charles.config property is set, it is the only candidate. Otherwise the platform
     * paths come first and ~/.charles.config is always added last, so the list is never empty and
     * get(0) in findConfigFile is always safe to call.
     */
    private static List<String> candidateConfigFiles() {
        List<String> options = new ArrayList<String>();
        if (System.getProperty("charles.config") != null) {
            options.add(expandHome(System.getProperty("charles.config")));
        } else {
            if (NativeLibraryLoader.isWindows()) {
                String profiles = getEnvironmentVariable("APPDATA");
                if (profiles != null) options.add(profiles + WINDOWS_CONFIG_RELATIVE);
            } else if (MacOSIntegrations.isSupported()) {
                options.add(expandHome(MAC_PREFERENCES_PATH));
                options.add(expandHome(SYSTEM_PREFERENCES_PATH));
            }

            options.add(expandHome(USER_CONFIG_PATH));
        }
        return options;
    }

    /**
     * Only a leading ~ is replaced: "~/.charles" becomes the user.home value followed by
     * "/.charles".
     */
    private static String expandHome(String file) {
        if (file.startsWith("~"))
            file = System.getProperty("user.home") + file.substring(1);
        return file;
    }

    /**
     * Returns null on any failure. Exceptions other than a missing file are logged, including a
     * ClassCastException when the file holds some other type.
     */
    private static CharlesConfiguration readConfigFile(File configFile) {
        try {
            return (CharlesConfiguration) ConfigurationFiles.readFromFile(configFile);
        } catch (FileNotFoundException ex) {
            // no warning required as it probably this one doesnt exist
            return null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Error loading charles XML configuration", ex);
        }

        return null;
    }

    /**
     * Keeps one backup per version name, backup/charles-<version>-backup.config in the settings
     * directory. If that file already exists nothing is copied, so the first configuration loaded
     * under a version is the one kept.
     */
    private static void backupConfigFile(File configFile) {
        final File backupFile = new File(new File(getSettingsDirectory(), "backup"), "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
        if (!backupFile.exists()) {
            backupFile.getParentFile().mkdirs();
            try {
                FileCopier.copyAndClose(new FileInputStream(configFile), new FileOutputStream(backupFile));
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to backup config file: " + ex, ex);
            }
        }
    }



    /**
     * Needs an existing regular file. Only the options present in the export are imported, and
     * they are written into the given config in place.
     */
    static void loadProfile(String profile, CharlesConfiguration config) throws FileNotFoundException {
        File profileFile = profileFile(profile);
        if (!profileFile.isFile()) throw new FileNotFoundException("Unable to find profile file: " + profileFile.getAbsolutePath());
        ConfigurationImportExport export = ConfigurationImportExport.getInstance();
        CharlesExport customExport = export.readExport(profileFile);
        ConfigurationImportExport.importOptions(customExport, config, export.getOptionsOf(customExport));
    }


    /**
     * Both null and "default" are refused, because profileFile maps both to default.cfg.xml. A
     * false result from delete(), which includes an absent file, becomes an IOException.
     */
    static void deleteProfile(String profile) throws IOException {
        if (profile == null || "default".equals(profile)) {
            throw new IOException("Cannot delete the default profile");
        }
        File profileFile = profileFile(profile);
        if (!profileFile.delete()) throw new IOException("Failed to delete " + profile);
    }

    /**
     * The target name is checked before the rename, so an existing profile is not replaced. A
     * false result from renameTo, for example when the source is missing, becomes an IOException.
     */
    static void renameProfile(String profile, String newName) throws IOException {
        if (profile == null || "default".equals(profile)) {
            throw new IOException("Cannot rename the default profile");
        }
        if (newName == null || "default".equals(newName)) {
            throw new IOException("Cannot rename the default profile");
        }

        File newNameFile = profileFile(newName);
        if (newNameFile.exists()) {
            throw new IOException("Failed to rename " + profile + " as a profile with name " + newName + " already exists.");
        }

        File profileFile = profileFile(profile);
        if (!profileFile.renameTo(newNameFile)) throw new IOException("Failed to rename " + profile);
    }

    /**
     * "default" always comes first, even when it has no file, and a missing profiles folder yields
     * only that entry. Names of the matching files follow, decoded as in profileNameFromFile and
     * in the order listFiles returns them.
     */
    static List<String> getProfiles() {
        File[] profiles;
        if (profilesDir.isDirectory()) {
            profiles = profilesDir.listFiles(new ConfigFileFilter());
        } else {
            profiles = new File[0];
        }

        List<String> profilesList = new ArrayList<String>();
        profilesList.add("default");

        for (File profileFile : profiles) {
            profilesList.add(StringUtils.decodeFileName(profileFile.getName().substring(0, profileFile.getName().length() - PROFILE_SUFFIX.length())));
        }

        return profilesList;
    }

}
