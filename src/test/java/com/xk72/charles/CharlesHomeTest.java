/*
 * Tests CharlesHome settings storage and profiles inside a temporary directory. System properties
 * pick the locations: charles.data is set once before any test, charles.config names a settings
 * file and is cleared after each test, and user.home is swapped for one test and then restored.
 * One test saves, lists, loads, renames and deletes profiles. It also checks that default is
 * listed first and cannot be renamed or deleted.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.CharlesConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CharlesHomeTest {

    private static Path home;

    @BeforeAll
    static void useTemporarySettingsDirectory() throws IOException {
        home = Files.createTempDirectory("charleshome");
        // read once, when CharlesHome is first used
        System.setProperty("charles.data", home.resolve("data").toString());
        // A context is created only when getInstance returns null, so none is made when one
        // already exists in this JVM.
        if (CharlesContext.getInstance() == null) {
            new CharlesContext();
        }
    }

    @AfterEach
    void clearSettingsFileProperty() {
        // Clearing the property keeps the named file from carrying over into the next test, which
        // relies on it being absent.
        System.clearProperty("charles.config");
    }

    @Test
    void aFirstRunWritesTheNamedFileAndTheNextRunReadsItBack() throws IOException {
        File file = home.resolve("my.config").toFile();
        System.setProperty("charles.config", file.getPath());

        CharlesConfiguration first = CharlesHome.loadConfiguration();
        // 8888 is the port read back when the named file does not exist yet.
        assertEquals(8888, first.getProxyConfiguration().getPort());
        first.getProxyConfiguration().setPort(9999);
        CharlesHome.saveConfiguration(first);
        assertTrue(file.isFile());

        assertEquals(9999, CharlesHome.loadConfiguration().getProxyConfiguration().getPort());
    }

    @Test
    void withoutTheNamedFileTheSettingsGoToTheHomeDirectory() throws IOException {
        String userHome = System.getProperty("user.home");
        // With user.home pointing at a temporary folder, the default .charles.config is written
        // there; the finally block puts the real value back for later tests.
        System.setProperty("user.home", home.resolve("user").toString());
        try {
            CharlesConfiguration config = CharlesHome.loadConfiguration();
            config.getStartupConfiguration().setCurrentProfile("work");
            CharlesHome.saveConfiguration(config);
            assertTrue(home.resolve("user").resolve(".charles.config").toFile().isFile());
            assertEquals("work", CharlesHome.loadConfiguration().getStartupConfiguration().getCurrentProfile());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static List<String> sortedProfiles() {
        // Sorts a copy so that the list returned by getProfiles is left as it was; default is
        // checked to come first before sorting.
        List<String> profiles = new ArrayList<String>(CharlesHome.getProfiles());
        assertEquals("default", profiles.get(0));
        Collections.sort(profiles);
        return profiles;
    }

    @Test
    void profilesAreCreatedRestoredRenamedAndDeleted() throws IOException {
        CharlesConfiguration config = new CharlesConfiguration();
        config.init();
        config.getProxyConfiguration().setPort(9001);
        // With false as the last argument, saving under a name that is already taken throws. A
        // slash in the name is accepted and listed as written.
        CharlesHome.saveProfile(config, "work/home", false);
        assertThrows(IOException.class, () -> CharlesHome.saveProfile(config, "work/home", false));
        assertEquals(Arrays.asList("default", "work/home"), sortedProfiles());

        config.getProxyConfiguration().setPort(1);
        // Loading overwrites the port that was just changed to 1, which shows the saved 9001 was
        // restored.
        CharlesHome.loadProfile("work/home", config);
        assertEquals(9001, config.getProxyConfiguration().getPort());

        CharlesHome.saveProfile(config, "other", false);
        // Renaming fails both when the target name already exists and when the source is default.
        assertThrows(IOException.class, () -> CharlesHome.renameProfile("work/home", "other"));
        assertThrows(IOException.class, () -> CharlesHome.renameProfile("default", "x"));
        CharlesHome.renameProfile("work/home", "travel");
        assertEquals(Arrays.asList("default", "other", "travel"), sortedProfiles());

        assertThrows(IOException.class, () -> CharlesHome.deleteProfile("default"));
        CharlesHome.deleteProfile("travel");
        CharlesHome.deleteProfile("other");
        assertEquals(Collections.singletonList("default"), CharlesHome.getProfiles());
        // A deleted profile cannot be loaded; the error is FileNotFoundException, a subclass of
        // IOException.
        assertThrows(FileNotFoundException.class, () -> CharlesHome.loadProfile("travel", config));
    }
}
