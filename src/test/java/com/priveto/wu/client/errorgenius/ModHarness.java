/*
 * Starts the mod the way the launcher does from the working directory. launch wipes mods/ and
 * writes the errorgenius.properties descriptor, a classname line followed by the caller's loader
 * keys, plus the optional root and mod-folder configs. It then clears LOG and resets the default
 * uncaught handler before calling ModLauncher.loadMods. play writes packet lines to
 * packets/spawn.txt, runs the client on them and hands any throwable to the default handler. The
 * other helpers read back what the mod wrote under mods/errorgenius: journal lines, bundle
 * directories and the crash index.
 */
package com.priveto.wu.client.errorgenius;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gotti.wurmunlimited.modloader.ModLauncher;
import org.gotti.wurmunlimited.modloader.interfaces.WurmMod;

/**
 * Starts the mod as a player does: the descriptor and config files under mods/ of the working
 * directory (target/test-work), then the launcher; packet files are played in the stand-in client.
 */
final class ModHarness {
    /**
     * Tests check position 10.5, 20.5, 1.5, body model model.player and world size 2048 from this
     * line in player_state.json.
     */
    static final String LOGIN = "loginResult Welcome model.player 10.5 20.5 1.5 0 0 1 0 0 0 0 0 -10 0 2048";
    /**
     * Matches ProbeConfig's default outputDir, so tests that leave outputDir unset read from here.
     */
    static final Path OUT = Paths.get("mods", "errorgenius");
    /**
     * Copy-on-write lists let other threads append while a test iterates.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<String>();
    /** What reached the default handler that was there before the mod's. */
    static final List<Throwable> PREVIOUS_HANDLER = new CopyOnWriteArrayList<Throwable>();
    /**
     * Records instead of printing or exiting, so tests can compare exactly which throwables were
     * forwarded.
     */
    static final Thread.UncaughtExceptionHandler TEST_HANDLER = (thread, e) -> PREVIOUS_HANDLER.add(e);

    static {
        // Attached to the root logger, so it sees records from every logger and stores each raw
        // message, before any parameter formatting.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private ModHarness() {
    }

    /** A null config file is not written. */
    static WurmMod launch(String loaderKeys, String rootConfig, String modFolderConfig) throws Exception {
        // Wipes the previous launch's configs, journals, bundles and index so each launch starts
        // empty.
        delete(Paths.get("mods"));
        Files.createDirectories(OUT);
        write(Paths.get("mods", "errorgenius.properties"),
                "classname=com.priveto.wu.client.errorgenius.ErrorGeniusMod\n" + loaderKeys);
        if (rootConfig != null) {
            write(Paths.get("mods", "errorgenius.config"), rootConfig);
        }
        if (modFolderConfig != null) {
            write(OUT.resolve("errorgenius.config"), modFolderConfig);
        }
        LOG.clear();
        // Set before loading so that the mod's handler, if it installs one, finds TEST_HANDLER as
        // the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(TEST_HANDLER);
        // Only one descriptor is written under mods/, so the first loaded mod is this one.
        return ModLauncher.loadMods().get(0);
    }

    static Throwable play(String... lines) throws IOException {
        Path file = Paths.get("packets", "spawn.txt");
        Files.createDirectories(file.getParent());
        // Each call overwrites the same file; lines are joined by newlines with no trailing
        // newline.
        write(file, String.join("\n", lines));
        return play(file);
    }

    /** A crash leaves the client as it leaves the launcher's main: to the default handler. */
    static Throwable play(Path packetFile) {
        try {
            ModLauncher.runClient(new String[] {packetFile.toString()});
            return null;
        } catch (Throwable t) {
            // A normal run returns null; a throwing run reports on the calling thread and also
            // returns the throwable for comparison.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            return t;
        }
    }

    /** The lines of the newest session's journal. */
    static List<String> journal() throws IOException {
        try (Stream<Path> sessions = Files.list(OUT.resolve("active-spawn-journal"))) {
            // The greedy ".*-" strips through the last hyphen, so spawn-123-2 sorts by 2; with no
            // session directory, get() throws NoSuchElementException.
            Path newest = sessions.max(Comparator.comparing(p -> Long.valueOf(p.getFileName().toString().replaceAll(".*-", "")))).get();
            return Files.readAllLines(newest.resolve("breadcrumbs.jsonl"), StandardCharsets.UTF_8);
        }
    }

    static List<String> categories(List<String> lines) {
        // A line without a category field does not match and is returned whole.
        return lines.stream().map(line -> line.replaceAll(".*\"category\":\"([A-Z_]+)\".*", "$1")).collect(Collectors.toList());
    }

    static List<Path> bundles() throws IOException {
        Path root = OUT.resolve("crash-bundles");
        if (!Files.isDirectory(root)) {
            return new ArrayList<Path>();
        }
        try (Stream<Path> dirs = Files.list(root)) {
            // Names start with timestamp digits, so name order is creation order, oldest first.
            return dirs.sorted().collect(Collectors.toList());
        }
    }

    static List<String> bundleFiles(Path bundle) throws IOException {
        try (Stream<Path> files = Files.list(bundle)) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    static List<String> index() throws IOException {
        Path index = OUT.resolve("crash-index.jsonl");
        // Returns an empty list until the index exists, so polling loops can call this repeatedly.
        return Files.exists(index) ? Files.readAllLines(index, StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A config from key, value pairs, the rest left at their defaults. */
    static ProbeConfig config(String... keyValues) {
        Properties properties = new Properties();
        // Keys and values alternate; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return ProbeConfig.fromProperties(properties);
    }

    static long count(List<String> lines, String... parts) {
        // Counts lines containing every fragment; with no fragments, every line counts.
        return lines.stream().filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
    }

    static void delete(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes children before their parent, since Files.delete fails on
                // a non-empty directory.
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
    }
}
