/*
 * Feeds single keys through ModHarness.config into ProbeConfig.fromProperties. Booleans accept
 * true, 1, yes, on and false, 0, no, off, ignoring case and surrounding spaces; any other text
 * keeps the default. Numbers that do not parse fall back to their defaults, parsed ones are
 * clamped into fixed ranges, and a blank outputDir keeps the default path.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProbeConfigTest {
    @Test
    public void booleansTakeEightSpellingsAndKeepTheDefaultOtherwise() {
        for (String yes : new String[] {"true", " TRUE ", "1", "yes", "On"}) {
            assertTrue(yes, ModHarness.config("verbose", yes).verbose);
        }
        for (String no : new String[] {"false", "0", " no", "OFF"}) {
            assertFalse(no, ModHarness.config("enabled", no).enabled);
        }
        assertTrue(ModHarness.config("enabled", "maybe").enabled);
        // An empty value is not a recognized spelling, so verbose keeps its default false.
        assertFalse(ModHarness.config("verbose", "").verbose);
    }

    @Test
    public void badNumbersFallBackAndGoodOnesAreClamped() {
        assertEquals(15, ModHarness.config("spawnWindowSeconds", "abc").spawnWindowSeconds);
        // This too-large value is not clamped to 5000 but falls back to the default 500, so it is
        // treated as unparsable.
        assertEquals(500, ModHarness.config("breadcrumbLimit", "99999999999").breadcrumbLimit);
        assertEquals(1000L, ModHarness.config("journalFlushMillis", "1.5").journalFlushMillis);
        // Values 2 and 600 clamp to 5 and 120, the range limits for spawnWindowSeconds;
        // surrounding spaces are trimmed before parsing.
        assertEquals(5, ModHarness.config("spawnWindowSeconds", "2").spawnWindowSeconds);
        assertEquals(120, ModHarness.config("spawnWindowSeconds", " 600 ").spawnWindowSeconds);
        assertEquals(5000, ModHarness.config("breadcrumbLimit", "6000").breadcrumbLimit);
        assertEquals(200L, ModHarness.config("journalFlushMillis", "0").journalFlushMillis);
        assertEquals(500L, ModHarness.config("devCrashTriggerDelayMillis", "0").devCrashTriggerDelayMillis);
        assertEquals(30000L, ModHarness.config("devSelfTestBundleDelayMillis", "90000").devSelfTestBundleDelayMillis);
        assertEquals(25L, ModHarness.config("duplicateWindowMillis", "0").duplicateWindowMillis);
        assertEquals("mods/errorgenius", ModHarness.config("outputDir", "  ").outputDir);
    }
}
