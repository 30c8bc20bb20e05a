package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ProbeConfigTest {
    private static ProbeConfig config(String... keyValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return ProbeConfig.fromProperties(properties);
    }

    @Test
    public void booleansTakeEightSpellingsAndKeepTheDefaultOtherwise() {
        for (String yes : new String[] {"true", " TRUE ", "1", "yes", "On"}) {
            assertTrue(yes, config("verbose", yes).verbose);
        }
        for (String no : new String[] {"false", "0", " no", "OFF"}) {
            assertFalse(no, config("enabled", no).enabled);
        }
        assertTrue(config("enabled", "maybe").enabled);
        assertFalse(config("verbose", "").verbose);
    }

    @Test
    public void badNumbersFallBackAndGoodOnesAreClamped() {
        assertEquals(15, config("spawnWindowSeconds", "abc").spawnWindowSeconds);
        assertEquals(500, config("breadcrumbLimit", "99999999999").breadcrumbLimit);
        assertEquals(1000L, config("journalFlushMillis", "1.5").journalFlushMillis);
        assertEquals(5, config("spawnWindowSeconds", "2").spawnWindowSeconds);
        assertEquals(120, config("spawnWindowSeconds", " 600 ").spawnWindowSeconds);
        assertEquals(5000, config("breadcrumbLimit", "6000").breadcrumbLimit);
        assertEquals(200L, config("journalFlushMillis", "0").journalFlushMillis);
        assertEquals(500L, config("devCrashTriggerDelayMillis", "0").devCrashTriggerDelayMillis);
        assertEquals(30000L, config("devSelfTestBundleDelayMillis", "90000").devSelfTestBundleDelayMillis);
        assertEquals(25L, config("duplicateWindowMillis", "0").duplicateWindowMillis);
        assertEquals("mods/errorgenius", config("outputDir", "  ").outputDir);
    }
}
