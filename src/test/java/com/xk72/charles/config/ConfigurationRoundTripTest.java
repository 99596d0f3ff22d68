/*
 * Builds one settings object with values changed in several sections plus a tool entry, then
 * checks that the same values come back after saving to a settings file and after exporting and
 * importing every section. changedConfiguration and assertChangedValues are a pair: each value set
 * in the first is checked by the second. Further tests show that a partial export carries only its
 * chosen section, and that importing tool settings notifies listeners on the tool entry, which
 * keep hearing later changes to the imported object.
 */
package com.xk72.charles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renleto.util.ConfigurationFiles;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport.Option;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationRoundTripTest {

    @TempDir
    Path dir;

    /**
     * Starts from the defaults set by init and changes one value per section, so a lost section
     * shows up as a default in assertChangedValues.
     */
    private static CharlesConfiguration changedConfiguration() {
        CharlesConfiguration config = new CharlesConfiguration();
        config.init();
        config.getProxyConfiguration().setPort(9123);
        config.getStartupConfiguration().setLoggingLevel(Level.FINE);
        config.getStartupConfiguration().setCurrentProfile("work");
        config.getFocusConfiguration().getHosts().addLocationPattern(new DefaultLocationMatch(new Location("https", "example.com", 443)));
        // Stored as a plain named property and read back with 0 as the fallback, so a lost value
        // shows up as 0.
        config.getUserInterfaceConfiguration().setIntProperty("sequence.maxTransactions", 42);
        RecordingConfiguration tool = new RecordingConfiguration();
        tool.setLimit(7);
        // Stored under the name Some Tool, which the later tests read and listen on.
        config.getToolConfiguration().createConfig("Some Tool", tool);
        return config;
    }

    private static void assertChangedValues(CharlesConfiguration config) {
        assertEquals(9123, config.getProxyConfiguration().getPort());
        assertEquals(Level.FINE, config.getStartupConfiguration().getLoggingLevel());
        assertEquals("work", config.getStartupConfiguration().getCurrentProfile());
        assertEquals(new Location("https", "example.com", 443), config.getFocusConfiguration().getHosts().getLocationPatterns().get(0).getLocation());
        assertEquals(42, config.getUserInterfaceConfiguration().getIntProperty("sequence.maxTransactions", 0));
        assertEquals(7, ((RecordingConfiguration) config.getToolConfiguration().getConfig("Some Tool")).getLimit());
    }

    @Test
    void settingsFileReadsBackTheValuesWritten() throws Exception {
        File file = dir.resolve("my.config").toFile();
        ConfigurationFiles.writeToFile(file, changedConfiguration());

        CharlesConfiguration read = (CharlesConfiguration) ConfigurationFiles.readFromFile(file);
        // init runs after reading, as it does for new settings, and fills in sections the file
        // lacks, as the last check shows.
        read.init();
        assertChangedValues(read);
        // a section the file does not hold is created by init
        assertEquals(new RegistrationConfiguration().getName(), read.getRegistrationConfiguration().getName());
    }

    @Test
    void exportThenImportGivesTheSameValues() {
        File file = dir.resolve("export.xml").toFile();
        ConfigurationImportExport importExport = ConfigurationImportExport.getInstance();
        CharlesExport export = new CharlesExport();
        // Every option the import/export instance offers is exported, so the import below covers
        // every changed section.
        ConfigurationImportExport.exportOptions(changedConfiguration(), export, Arrays.asList(importExport.getOptions()));
        // writeExport returns true on success.
        assertTrue(ConfigurationImportExport.writeExport(export, file));

        CharlesExport read = importExport.readExport(file);
        CharlesConfiguration target = new CharlesConfiguration();
        target.init();
        // getOptionsOf gives the options present in the read export, so only those sections are
        // imported.
        ConfigurationImportExport.importOptions(read, target, importExport.getOptionsOf(read));
        assertChangedValues(target);
    }

    @Test
    void onlyTheChosenSectionsAreExportedAndImported() {
        ConfigurationImportExport importExport = ConfigurationImportExport.getInstance();
        Option<?> proxy = importExport.getOption("Proxy Settings");
        CharlesExport export = new CharlesExport();
        // Only the proxy option is exported, so the startup section of the export stays null.
        ConfigurationImportExport.exportOptions(changedConfiguration(), export, Collections.singletonList(proxy));
        assertNull(export.getStartupConfiguration());
        // getOptionsOf finds exactly the one option whose section is present.
        assertEquals(Collections.singletonList(proxy), importExport.getOptionsOf(export));

        CharlesConfiguration target = new CharlesConfiguration();
        target.init();
        // Kept so the check below can show that importing did not replace the startup section
        // object.
        StartupConfiguration startup = target.getStartupConfiguration();
        // All options are passed, yet the export holds only the proxy section, so the port changes
        // and the startup section stays untouched.
        ConfigurationImportExport.importOptions(export, target, Arrays.asList(importExport.getOptions()));
        assertEquals(9123, target.getProxyConfiguration().getPort());
        // An identity comparison, because the point is that the object was not swapped for
        // another.
        assertTrue(startup == target.getStartupConfiguration());
    }

    @Test
    void importedToolSettingsReachTheToolsListeners() {
        CharlesConfiguration target = new CharlesConfiguration();
        target.init();
        final List<Object> heard = new java.util.ArrayList<Object>();
        // Listens under the tool entry name and records each event's new value.
        target.getToolConfiguration().addPropertyChangeListener("Some Tool", e -> heard.add(e.getNewValue()));
        CharlesExport export = new CharlesExport();
        ConfigurationImportExport.exportOptions(changedConfiguration(), export, Arrays.asList(ConfigurationImportExport.getInstance().getOptions()));
        ConfigurationImportExport.importOptions(export, target, Arrays.asList(ConfigurationImportExport.getInstance().getOptions()));
        // One event for the import itself, carrying the imported tool settings object.
        assertEquals(1, heard.size());
        ((RecordingConfiguration) heard.get(0)).setLimit(8);
        // Changing the limit on the object the event carried fires a second event, so listeners
        // keep hearing later changes to the imported object.
        assertEquals(2, heard.size());
    }
}
