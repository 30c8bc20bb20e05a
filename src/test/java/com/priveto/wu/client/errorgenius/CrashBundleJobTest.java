/*
 * Plays a login, an inventory window holding one apple, the own-body packet, and then a packet
 * name the client has no method for, which throws. ModHarness.play passes that throwable to the
 * default handler, as a crash leaving the client would reach it. The test checks that the mod's
 * handler writes exactly one bundle directory of eight named files and appends one index line
 * carrying the fingerprint from summary.txt. It also checks that the handler forwards the same
 * throwable to the handler installed before it.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 5: a client crash writes the bundle, indexes it and hands the exception on. */
public class CrashBundleJobTest {
    @Test
    public void uncaughtExceptionWritesIndexedBundleAndReachesPreviousHandler() throws Exception {
        // Empty loader keys leave every setting at its default, so output lands under
        // mods/errorgenius, the directory ModHarness.OUT reads.
        ModHarness.launch("", null, null);
        Throwable crash = ModHarness.play(ModHarness.LOGIN,
                "openInventoryWindow 5 Pack",
                "addInventoryItem 5 6 5 0 apple apple food 0 1 1 1 1 1 1 0 0 0 0 0 0",
                "addOwnBody",
                "noSuchPacket 1");

        assertEquals(Arrays.asList(crash), ModHarness.PREVIOUS_HANDLER);
        List<Path> bundles = ModHarness.bundles();
        assertEquals(1, bundles.size());
        Path bundle = bundles.get(0);
        // The directory name is timestamp digits in groups of 8, 6 and 3, then "crash", then the
        // crashing thread's name, so a crash on thread main ends in -crash-main.
        assertTrue(bundle.getFileName().toString().matches("\\d{8}-\\d{6}-\\d{3}-crash-" + Thread.currentThread().getName()));
        assertEquals(Arrays.asList("breadcrumbs.jsonl", "bundle_meta.json", "player_state.json", "recent_log_tail.txt",
                "stacktrace.txt", "summary.txt", "system_info.txt", "ui_state.json"), ModHarness.bundleFiles(bundle));
        assertTrue(ModHarness.read(bundle.resolve("stacktrace.txt")).startsWith("java.lang.IllegalArgumentException: No client method noSuchPacket"));
        // These values come straight from the LOGIN packet line: position 10.5, 20.5, 1.5, world
        // size 2048 and body model model.player.
        assertTrue(ModHarness.read(bundle.resolve("player_state.json")).contains("\"playerPosX\":10.5,\"playerPosY\":20.5,\"playerPosH\":1.5,\"playerLayer\":0,\"worldSize\":2048,\"playerAvailable\":true,\"playerBodyModel\":\"model.player\""));
        assertTrue(ModHarness.read(bundle.resolve("ui_state.json")).contains("\"windowId\":5,\"windowName\":\"Pack\",\"rootItemId\":5,\"rootDisplayName\":\"Pack\",\"rootChildrenCount\":1"));
        // The log tail ends with the last two packet lines played, the failing one last, each
        // followed by a newline.
        assertTrue(ModHarness.read(bundle.resolve("recent_log_tail.txt")).endsWith("addOwnBody\nnoSuchPacket 1\n"));
        String summary = ModHarness.read(bundle.resolve("summary.txt"));
        assertTrue(summary.contains("likelyTrigger=Unhandled exception close to crash\n"));
        assertTrue(summary.contains("- objects=[\"apple (1)\"]\n"));
        assertTrue(ModHarness.read(bundle.resolve("breadcrumbs.jsonl")).contains("\"summary\":\"Uncaught exception reached default handler\""));
        // (?s) lets .* cross newlines, so the whole summary collapses to the 40-hex-digit value on
        // its fingerprint= line.
        String fingerprint = summary.replaceAll("(?s).*\nfingerprint=([0-9a-f]{40})\n.*", "$1");
        List<String> index = ModHarness.index();
        assertEquals(1, index.size());
        assertTrue(index.get(0).contains("\"bundleType\":\"crash\",\"bundlePath\":\"" + bundle.toAbsolutePath()));
        assertTrue(index.get(0).contains("\"fingerprint\":\"" + fingerprint + "\""));
        // launch wiped mods/, so no earlier index line shares this fingerprint and the count is 0.
        assertTrue(ModHarness.read(bundle.resolve("bundle_meta.json")).contains("\"priorOccurrences\":0"));
    }
}
