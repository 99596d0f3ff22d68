/*
 * Writes a jar into a plugins folder whose service file names SeparatorProvider, and starts the
 * program headless through ToolTestSupport. The test then checks that the null entry from the
 * provider appears in getUserTools but not in getAllTools. The jar and the folder are deleted, and
 * the program is stopped, in finally.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.tools.lib.CharlesTool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program headless with a plug-in in the plugins folder whose tool provider lists a
 * separator: the start goes on, and the separator stays in the Tools menu's list only.
 */
class PluginToolProviderTest {

    /**
     * Returns a list with a single null entry, which is the separator the provider lists.
     */
    public static final class SeparatorProvider implements CharlesToolProvider {
        @Override
        public List<CharlesTool> getTools() {
            return Collections.singletonList(null);
        }
    }

    @Test
    void providerSeparatorIsNotUpdatedAsATool(@TempDir File dir) throws Exception {
        // A relative path, so plugins is created in the working directory and not in the temporary
        // folder. plugins.delete only succeeds once the jar inside has been removed and the folder
        // is empty.
        File plugins = new File("plugins");
        File jar = new File(plugins, "separator.jar");
        plugins.mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Follows the ServiceLoader layout: a file under META-INF/services named after the
            // interface, holding the name of the implementing class.
            out.putNextEntry(new JarEntry("META-INF/services/" + CharlesToolProvider.class.getName()));
            out.write(SeparatorProvider.class.getName().getBytes(StandardCharsets.UTF_8));
        }
        try {
            ToolTestSupport.start(dir, Map.of());

            assertTrue(CharlesContext.getInstance().getUserTools().contains(null));
            assertFalse(CharlesContext.getInstance().getAllTools().contains(null));
        } finally {
            jar.delete();
            plugins.delete();
            ToolTestSupport.stop();
        }
    }
}
