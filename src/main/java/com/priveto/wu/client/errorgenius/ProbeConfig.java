/*
 * Builds an immutable set of probe settings from a Properties object. Each key goes through a
 * lenient parser that falls back to a fixed default when the object or key is missing, blank or
 * unparsable. Numeric settings are then clamped into fixed ranges, so those fields always hold
 * in-range values whatever the input. A null Properties yields the all-default configuration, and
 * the private constructor leaves fromProperties as the only way to build one.
 */
package com.priveto.wu.client.errorgenius;

import java.util.Properties;

public final class ProbeConfig {
    public final boolean enabled;
    public final boolean verbose;
    /**
     * Seconds, kept within 5 to 120; SpawnSessionTracker uses it as the delay before an open
     * session is ended with reason timeout.
     */
    public final int spawnWindowSeconds;
    public final int breadcrumbLimit;
    public final long journalFlushMillis;
    public final boolean logModelEvents;
    public final boolean logTextureEvents;
    public final boolean logUiEvents;
    public final boolean devCrashTriggerEnabled;
    public final long devCrashTriggerDelayMillis;
    public final boolean devCrashTriggerSpawnOnly;
    public final boolean devSelfTestBundleEnabled;
    public final long devSelfTestBundleDelayMillis;
    public final boolean devSelfTestBundleSpawnOnly;
    public final boolean captureResourceCallsite;
    public final boolean reduceNoise;
    public final long duplicateWindowMillis;
    /**
     * Never null or blank, because getString substitutes the default for both; otherwise the
     * trimmed text is kept as written, so a relative path stays relative.
     */
    public final String outputDir;

    private ProbeConfig(
            boolean enabled,
            boolean verbose,
            int spawnWindowSeconds,
            int breadcrumbLimit,
            long journalFlushMillis,
            boolean logModelEvents,
            boolean logTextureEvents,
            boolean logUiEvents,
            boolean devCrashTriggerEnabled,
            long devCrashTriggerDelayMillis,
            boolean devCrashTriggerSpawnOnly,
            boolean devSelfTestBundleEnabled,
            long devSelfTestBundleDelayMillis,
            boolean devSelfTestBundleSpawnOnly,
            boolean captureResourceCallsite,
            boolean reduceNoise,
            long duplicateWindowMillis,
            String outputDir
    ) {
        this.enabled = enabled;
        this.verbose = verbose;
        this.spawnWindowSeconds = spawnWindowSeconds;
        this.breadcrumbLimit = breadcrumbLimit;
        this.journalFlushMillis = journalFlushMillis;
        this.logModelEvents = logModelEvents;
        this.logTextureEvents = logTextureEvents;
        this.logUiEvents = logUiEvents;
        this.devCrashTriggerEnabled = devCrashTriggerEnabled;
        this.devCrashTriggerDelayMillis = devCrashTriggerDelayMillis;
        this.devCrashTriggerSpawnOnly = devCrashTriggerSpawnOnly;
        this.devSelfTestBundleEnabled = devSelfTestBundleEnabled;
        this.devSelfTestBundleDelayMillis = devSelfTestBundleDelayMillis;
        this.devSelfTestBundleSpawnOnly = devSelfTestBundleSpawnOnly;
        this.captureResourceCallsite = captureResourceCallsite;
        this.reduceNoise = reduceNoise;
        this.duplicateWindowMillis = duplicateWindowMillis;
        this.outputDir = outputDir;
    }

    /**
     * Reads every key on its own, so one malformed entry only resets that setting to its default.
     * Numbers are parsed first and clamped after, so a well-formed but out-of-range value is
     * pulled to the nearest bound rather than discarded.
     */
    public static ProbeConfig fromProperties(Properties properties) {
        boolean enabled = getBoolean(properties, "enabled", true);
        boolean verbose = getBoolean(properties, "verbose", false);
        // For example spawnWindowSeconds=200 becomes 120 and 2 becomes 5, while 99999999999
        // overflows Integer.parseInt, counts as malformed and falls back to 15, not 120.
        int spawnWindowSeconds = clamp(getInt(properties, "spawnWindowSeconds", 15), 5, 120);
        int breadcrumbLimit = clamp(getInt(properties, "breadcrumbLimit", 500), 100, 5000);
        // Longs take the same parse-then-clamp route, so 50 becomes 200 ms while a non-numeric
        // value yields 1000 ms.
        long journalFlushMillis = clampLong(getLong(properties, "journalFlushMillis", 1000L), 200L, 10000L);
        boolean logModelEvents = getBoolean(properties, "logModelEvents", true);
        boolean logTextureEvents = getBoolean(properties, "logTextureEvents", true);
        boolean logUiEvents = getBoolean(properties, "logUiEvents", true);
        boolean devCrashTriggerEnabled = getBoolean(properties, "devCrashTriggerEnabled", false);
        long devCrashTriggerDelayMillis = clampLong(getLong(properties, "devCrashTriggerDelayMillis", 4000L), 500L, 30000L);
        boolean devCrashTriggerSpawnOnly = getBoolean(properties, "devCrashTriggerSpawnOnly", true);
        boolean devSelfTestBundleEnabled = getBoolean(properties, "devSelfTestBundleEnabled", false);
        long devSelfTestBundleDelayMillis = clampLong(getLong(properties, "devSelfTestBundleDelayMillis", 2500L), 500L, 30000L);
        boolean devSelfTestBundleSpawnOnly = getBoolean(properties, "devSelfTestBundleSpawnOnly", true);
        boolean captureResourceCallsite = getBoolean(properties, "captureResourceCallsite", false);
        boolean reduceNoise = getBoolean(properties, "reduceNoise", true);
        long duplicateWindowMillis = clampLong(getLong(properties, "duplicateWindowMillis", 250L), 25L, 5000L);
        // Keys are case-sensitive and looked up exactly as written here, with no prefix.
        String outputDir = getString(properties, "outputDir", "mods/errorgenius");
        return new ProbeConfig(
                enabled,
                verbose,
                spawnWindowSeconds,
                breadcrumbLimit,
                journalFlushMillis,
                logModelEvents,
                logTextureEvents,
                logUiEvents,
                devCrashTriggerEnabled,
                devCrashTriggerDelayMillis,
                devCrashTriggerSpawnOnly,
                devSelfTestBundleEnabled,
                devSelfTestBundleDelayMillis,
                devSelfTestBundleSpawnOnly,
                captureResourceCallsite,
                reduceNoise,
                duplicateWindowMillis,
                outputDir
        );
    }

    /**
     * Returns the trimmed value, treating a whitespace-only value the same as an absent key; case
     * is preserved.
     */
    private static String getString(Properties properties, String key, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * After trimming and lowercasing, four spellings are accepted for each state, so " YES " is
     * true and "Off" is false; anything else, such as "y" or "enabled", is not an error but
     * silently yields the default.
     */
    private static boolean getBoolean(Properties properties, String key, boolean defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim().toLowerCase();
        if ("true".equals(value) || "1".equals(value) || "yes".equals(value) || "on".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value) || "no".equals(value) || "off".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Accepts only decimal text with an optional sign after trimming; an empty value, a fraction
     * such as 1.5 or a number beyond int range throws NumberFormatException inside and yields the
     * default.
     */
    private static int getInt(Properties properties, String key, int defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Same as getInt with long range, so values past int range are accepted here.
     */
    private static long getLong(Properties properties, String key, long defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Applies the upper bound first and the lower second; with min <= max, as at every call here,
     * the result lies in [min, max].
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
