/*
 * Launches the mod through ModHarness with loader properties, a root config and a mod-folder
 * config, then searches the captured log for the effective values. Later sources override earlier
 * ones key by key. A file that fails to parse contributes none of its keys. enabled=false leaves
 * the mod without hooks and leaves the test's uncaught handler in place.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.gotti.wurmunlimited.modloader.interfaces.WurmMod;
import org.junit.Test;

/** Job 1, and the passive branch of job 2; no mod here installs hooks. */
public class ConfigureJobTest {
    /**
     * True when any captured log message contains the fragment.
     */
    private static boolean logged(String part) {
        return ModHarness.LOG.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void configFilesOverrideLoaderPropertiesInOrder() throws Exception {
        WurmMod mod = ModHarness.launch(
                "breadcrumbLimit=200\nspawnWindowSeconds=20\nduplicateWindowMillis=40\nenabled=false\n",
                "breadcrumbLimit=300\nspawnWindowSeconds=30\n",
                "spawnWindowSeconds=40\n");

        // Trace: breadcrumbLimit goes 200 to 300 from the root config; spawnWindowSeconds goes 20,
        // 30, then 40 from the mod-folder file; duplicateWindowMillis and enabled appear only in
        // the loader keys and keep 40 and false.
        assertTrue(ModHarness.LOG.toString(), logged("ErrorGenius configured: enabled=false, spawnWindowSeconds=40, breadcrumbLimit=300,"));
        assertTrue(logged("duplicateWindowMillis=40"));
        assertEquals("0.1.0", mod.getVersion());
    }

    @Test
    public void fileThatFailsToParseAddsNoneOfItsKeys() throws Exception {
        ModHarness.launch("enabled=false\n", "breadcrumbLimit=300\n", "breadcrumbLimit=400\nspawnWindowSeconds=\\uZZZZ\n");

        assertTrue(logged("ErrorGenius failed reading config override"));
        assertTrue(logged("spawnWindowSeconds=15, breadcrumbLimit=300,"));
    }

    @Test
    public void disabledModStaysPassive() throws Exception {
        ModHarness.launch("enabled=false\n", null, null);

        assertTrue(logged("ErrorGenius is disabled by config"));
        assertFalse(logged("hook installed"));
        assertFalse(logged("init complete"));
        // launch set TEST_HANDLER, so seeing it unchanged shows that no uncaught handler was
        // installed.
        assertSame(ModHarness.TEST_HANDLER, Thread.getDefaultUncaughtExceptionHandler());
    }
}
