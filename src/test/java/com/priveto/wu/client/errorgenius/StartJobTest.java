/*
 * Launches the mod through ModHarness, then checks its log and the JVM's default
 * uncaught-exception handler.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2. */
public class StartJobTest {
    @Test
    public void startInstallsHandlerAndEveryHook() throws Exception {
        ModHarness.launch("", null, null);

        // Exactly 13 logged hook lines that name com.wurmonline.client classes must appear, so
        // adding or removing a hook means changing this count.
        assertEquals(13, ModHarness.LOG.stream().filter(line -> line.startsWith("ErrorGenius hook installed: com.wurmonline.client.")).count());
        assertTrue(ModHarness.LOG.contains("ErrorGenius preInit complete (hooks installed)"));
        assertTrue(ModHarness.LOG.contains("ErrorGenius init complete (spawn diagnostics active)"));
        assertNotSame(ModHarness.TEST_HANDLER, Thread.getDefaultUncaughtExceptionHandler());
    }
}
