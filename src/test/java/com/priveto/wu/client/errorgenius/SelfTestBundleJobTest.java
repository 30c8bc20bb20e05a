/*
 * Enables the dev self-test bundle with a 500 ms delay, plays a login and a window packet, then
 * polls the crash index for up to 5 seconds. The bundle must appear no sooner than 500 ms after
 * start, with nothing passed to the previous uncaught handler. Its directory must end in selftest
 * plus the writer thread's name and hold eight files, with meta tagged selftest and a SPAWN_TIMER
 * trigger payload. The likely trigger is the UI/HUD one.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

/** Job 7. */
public class SelfTestBundleJobTest {
    @Test
    public void selfTestBundleIsWrittenAfterTheDelayWithoutACrash() throws Exception {
        ModHarness.launch("devSelfTestBundleEnabled=true\ndevSelfTestBundleDelayMillis=500\n", null, null);
        long begin = System.currentTimeMillis();
        ModHarness.play(ModHarness.LOGIN, "openWindofOfType 3");
        // Ends at the first index line or after 5000 ms, whichever comes first.
        while (ModHarness.index().isEmpty() && System.currentTimeMillis() - begin < 5000) {
            Thread.sleep(50);
        }

        assertTrue(System.currentTimeMillis() - begin >= 500);
        assertTrue(ModHarness.PREVIOUS_HANDLER.isEmpty());
        assertEquals(1, ModHarness.bundles().size());
        Path bundle = ModHarness.bundles().get(0);
        assertTrue(bundle.getFileName().toString().endsWith("-selftest-ErrorGenius-SelfTestWriter"));
        assertEquals(8, ModHarness.bundleFiles(bundle).size());
        String meta = ModHarness.read(bundle.resolve("bundle_meta.json"));
        assertTrue(meta, meta.contains("\"bundleType\":\"selftest\""));
        assertTrue(meta.contains("\"triggerPayload\":{\"sourceCategory\":\"SPAWN_TIMER\",\"sourceSummary\":\"Scheduled self-test trigger\""));
        assertTrue(meta.contains("\"likelyTrigger\":\"UI/HUD initialization path close to crash\""));
        assertEquals(1, ModHarness.index().size());
        assertTrue(ModHarness.index().get(0).contains("\"bundleType\":\"selftest\""));
    }
}
