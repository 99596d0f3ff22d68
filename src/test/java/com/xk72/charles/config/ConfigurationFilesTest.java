/*
 * Writes a tools settings file by hand and reads it back with ConfigurationFiles. One entry names
 * a tool class the program does not have; the other holds startup settings. The unknown entry
 * comes back as no config, while the known one keeps its FINE logging level, so one bad entry does
 * not stop the rest of the file from loading.
 */
package com.xk72.charles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renleto.util.ConfigurationFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationFilesTest {

    @TempDir
    Path dir;

    @Test
    void settingsOfAToolThatIsGoneAreSkippedAndTheRestIsRead() throws Exception {
        File file = dir.resolve("tools.config").toFile();
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8' ?>\n"
                + "<?charles serialisation-version='2.0' ?>\n"
                + "<toolConfiguration><configs class=\"linked-hash-map\">"
                + "<entry><string>Gone</string><com.xk72.charles.tools.RemovedTool><x>1</x></com.xk72.charles.tools.RemovedTool></entry>"
                + "<entry><string>Kept</string><startupConfiguration><loggingLevel>FINE</loggingLevel></startupConfiguration></entry>"
                + "</configs></toolConfiguration>").getBytes(StandardCharsets.UTF_8));

        // The root element decides the type returned, hence the cast to ToolConfiguration.
        ToolConfiguration read = (ToolConfiguration) ConfigurationFiles.readFromFile(file);
        assertNull(read.getConfig("Gone"));
        assertEquals(Level.FINE, ((StartupConfiguration) read.getConfig("Kept")).getLoggingLevel());
    }
}
