/*
 * Builds ErrorGeniusRuntime instances directly from ModHarness.config, each pointed at its own
 * output directory, and checks what the crash index records. The first test lets the dev self-test
 * bundle fire 500 ms after a spawn session starts on two runtimes, one fed breadcrumbs and one
 * not, to compare their likely triggers. The second test installs the uncaught handler of two
 * runtimes that share one directory and crashes through each. That shows priorOccurrences counting
 * index lines left by the earlier runtime.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The likely trigger and priorOccurrences, on runtimes of their own. */
public class CrashBundleRulesTest {
    /**
     * Arguments alternate key, value; keys not given keep their ProbeConfig defaults.
     */
    private static ErrorGeniusRuntime runtime(String... keyValues) {
        return new ErrorGeniusRuntime(ModHarness.config(keyValues), "test");
    }

    /**
     * Polls every 50 ms, at most 100 times (about 5 s), because the self-test bundle is written
     * only after its delay; if the index never appears, readAllLines throws and the test fails.
     */
    private static List<String> awaitIndex(String outputDir) throws Exception {
        Path index = Paths.get(outputDir, "crash-index.jsonl");
        for (int i = 0; i < 100 && !Files.exists(index); i++) {
            Thread.sleep(50);
        }
        return Files.readAllLines(index, StandardCharsets.UTF_8);
    }

    @Test
    public void newestListedCategoryWinsAndUnknownIsTheFallback() throws Exception {
        // Earlier directories are removed so that get(0) is this run's index line.
        ModHarness.delete(Paths.get("rules-listed"));
        ModHarness.delete(Paths.get("rules-unlisted"));
        ErrorGeniusRuntime listed = runtime("outputDir", "rules-listed", "devSelfTestBundleEnabled", "true", "devSelfTestBundleDelayMillis", "500");
        ErrorGeniusRuntime unlisted = runtime("outputDir", "rules-unlisted", "devSelfTestBundleEnabled", "true", "devSelfTestBundleDelayMillis", "500");
        listed.startSpawnSession(null);
        // The model failure comes first and the creature add second, so the newer CREATURE_ADD
        // decides the trigger, which is expected as the world object population text.
        listed.breadcrumb(EventTypes.MODEL_LOAD_FAIL, "Model resolved to broken model", Collections.<String, Object>singletonMap("modelName", "tree"));
        listed.breadcrumb(EventTypes.CREATURE_ADD, "Creature added", Collections.<String, Object>singletonMap("id", 7L));
        // This runtime gets no breadcrumbs beyond the session start, so its newest context is the
        // self-test's own WARNING, which maps to no listed trigger and yields the Unknown
        // fallback.
        unlisted.startSpawnSession(null);

        String listedLine = awaitIndex("rules-listed").get(0);
        assertTrue(listedLine, listedLine.contains("\"likelyTrigger\":\"World object population path close to crash\""));
        String unlistedLine = awaitIndex("rules-unlisted").get(0);
        assertTrue(unlistedLine, unlistedLine.contains("\"likelyTrigger\":\"Unknown; review stacktrace and breadcrumbs\""));
        // The bundle directory is read back from the index line's bundlePath value.
        Path unlistedBundle = Paths.get(unlistedLine.replaceAll(".*\"bundlePath\":\"([^\"]+)\".*", "$1"));
        assertTrue(ModHarness.read(unlistedBundle.resolve("bundle_meta.json")).contains(
                "\"likelyTriggerContext\":{\"category\":\"WARNING\",\"summary\":\"Dev self-test bundle trigger fired\"}"));
    }

    @Test
    public void priorOccurrencesCountEarlierBundlesOfTheSameFingerprintAcrossRuns() throws Exception {
        ModHarness.delete(Paths.get("rules-prior"));
        // Reset before each install so that each runtime's handler forwards to TEST_HANDLER
        // itself, and PREVIOUS_HANDLER ends holding exactly the two forwarded crashes.
        Thread.setDefaultUncaughtExceptionHandler(ModHarness.TEST_HANDLER);
        // The same Throwable is thrown through both runtimes, so both bundles get the same
        // fingerprint.
        Throwable crash = new IllegalStateException("same crash");
        runtime("outputDir", "rules-prior").installUncaughtExceptionHandler();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(ModHarness.TEST_HANDLER);
        runtime("outputDir", "rules-prior").installUncaughtExceptionHandler();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        List<String> index = awaitIndex("rules-prior");
        assertEquals(2, index.size());
        String fingerprint = index.get(0).replaceAll(".*(\"fingerprint\":\"[0-9a-f]{40}\").*", "$1");
        assertTrue(index.get(0).contains("\"priorOccurrences\":0"));
        // The second line must carry the same fingerprint text directly followed by likelyTrigger
        // and then priorOccurrences 1, so the key order in the index line is part of what is
        // checked.
        assertTrue(index.get(1).contains(fingerprint + ",\"likelyTrigger\":\"Unhandled exception close to crash\",\"priorOccurrences\":1"));
        assertEquals(Collections.nCopies(2, crash), ModHarness.PREVIOUS_HANDLER);
    }
}
