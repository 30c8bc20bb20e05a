/*
 * Builds a diagnostic bundle folder for a crash or a self-test and records it in an append-only
 * index. The writer first takes one snapshot of the breadcrumb buffer. It infers a likely trigger
 * from that snapshot, hashes a fingerprint from the throwable plus that trigger, and counts
 * earlier index lines carrying the same fingerprint. It then writes the stack trace, breadcrumbs,
 * state maps, system info, log tail, metadata and a readable summary into the folder. Only after
 * all of those succeed does it append one line to the index, so the prior count never includes the
 * bundle being written.
 */
package com.priveto.wu.client.errorgenius;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless apart from its constructor references, so one instance can write many bundles, each
 * into its own timestamped folder.
 */
public final class CrashBundleWriter {
    private static final Logger LOGGER = Logger.getLogger(CrashBundleWriter.class.getName());

    /**
     * Parent of both the crash-bundles folder and crash-index.jsonl, so the index read and the
     * index append always use the same file.
     */
    private final Path outputRoot;
    private final ProbeConfig config;
    private final BreadcrumbBuffer breadcrumbBuffer;
    /**
     * Supplies the player and UI maps that are serialized as-is into the two state JSON files.
     */
    private final StateResolvers stateResolvers;
    private final String modVersion;

    /**
     * References are stored without checks; a null here only surfaces later as an exception that
     * writeBundle catches, logs and turns into a null return.
     */
    public CrashBundleWriter(Path outputRoot,
                             ProbeConfig config,
                             BreadcrumbBuffer breadcrumbBuffer,
                             StateResolvers stateResolvers,
                             String modVersion) {
        this.outputRoot = outputRoot;
        this.config = config;
        this.breadcrumbBuffer = breadcrumbBuffer;
        this.stateResolvers = stateResolvers;
        this.modVersion = modVersion;
    }

    /**
     * Passes a null trigger payload, so the metadata records an empty payload map and the summary
     * leaves out its payload line.
     */
    public Path writeCrashBundle(Thread thread, Throwable throwable, SpawnSessionTracker.SessionSnapshot sessionSnapshot, Breadcrumb lastMeaningfulContext) {
        return writeBundle("crash", thread, throwable, sessionSnapshot, lastMeaningfulContext, null);
    }

    /**
     * Differs from a crash bundle only by its type tag and the caller's payload, which goes into
     * bundle_meta.json and, when non-empty, into summary.txt.
     */
    public Path writeSelfTestBundle(Thread thread,
                                    Throwable throwable,
                                    SpawnSessionTracker.SessionSnapshot sessionSnapshot,
                                    Breadcrumb lastMeaningfulContext,
                                    Map<String, Object> triggerPayload) {
        return writeBundle("selftest", thread, throwable, sessionSnapshot, lastMeaningfulContext, triggerPayload);
    }

    private Path writeBundle(String bundleType,
                             Thread thread,
                             Throwable throwable,
                             SpawnSessionTracker.SessionSnapshot session,
                             Breadcrumb lastMeaningfulContext,
                             Map<String, Object> triggerPayload) {
        // Any exception from folder creation through the summary stops the remaining writes, is
        // logged as SEVERE and yields null; files already written stay on disk and no index line
        // is added.
        try {
            Path bundleDir = prepareBundleDir(thread, bundleType);
            // A single snapshot feeds trigger inference, spawn timing, breadcrumbs.jsonl and the
            // summary, so they all describe the same event list even if the buffer keeps growing.
            List<Breadcrumb> breadcrumbs = breadcrumbBuffer.snapshot();
            long nowEpochMs = System.currentTimeMillis();
            LikelyTriggerDetails likelyTrigger = inferLikelyTriggerDetails(breadcrumbs);
            String likelyTriggerSummary = likelyTrigger.summary;
            // The trigger summary is part of the hash, so the same exception with a different
            // nearest breadcrumb category yields a different fingerprint.
            String fingerprint = computeFingerprint(throwable, likelyTriggerSummary);
            Double secondsSinceSpawnBegin = secondsSinceLastSpawnBegin(breadcrumbs, nowEpochMs);
            // Read before appendCrashIndex runs, so a first occurrence reports 0 and the third
            // reports 2; moving the append earlier would make every bundle count itself.
            int priorOccurrences = readPriorFingerprintCount(fingerprint);

            writeStacktrace(bundleDir.resolve("stacktrace.txt"), throwable);
            writeBreadcrumbs(bundleDir.resolve("breadcrumbs.jsonl"), breadcrumbs);
            // Player and UI state are captured at this point, while the bundle is being written,
            // after the breadcrumb snapshot was taken.
            writeJson(bundleDir.resolve("player_state.json"), stateResolvers.capturePlayerState());
            writeJson(bundleDir.resolve("ui_state.json"), stateResolvers.captureUiState());
            writeSystemInfo(bundleDir.resolve("system_info.txt"), thread);
            writeRecentLogTail(bundleDir.resolve("recent_log_tail.txt"));
            writeMetadata(bundleDir.resolve("bundle_meta.json"), bundleType, fingerprint, likelyTriggerSummary, priorOccurrences, secondsSinceSpawnBegin, triggerPayload, likelyTrigger.context);
            writeSummary(bundleDir.resolve("summary.txt"), thread, throwable, session, lastMeaningfulContext, breadcrumbs, likelyTrigger, fingerprint, priorOccurrences, secondsSinceSpawnBegin, bundleType, triggerPayload);

            // Runs last, so an index line only exists for bundles whose files were all written;
            // its own failure is only logged and the folder is still returned.
            appendCrashIndex(bundleDir, bundleType, thread, throwable, likelyTriggerSummary, fingerprint, priorOccurrences, session, secondsSinceSpawnBegin);
            return bundleDir;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to write crash bundle", e);
            return null;
        }
    }

    /**
     * Folder name is local time with milliseconds, then the sanitized bundle type, then the
     * sanitized thread name; a thread called "Render Thread" contributes "Render_Thread".
     */
    private Path prepareBundleDir(Thread thread, String bundleType) throws Exception {
        Path crashRoot = outputRoot.resolve("crash-bundles");
        // createDirectories also creates outputRoot if needed and does not fail when the folder
        // already exists.
        Files.createDirectories(crashRoot);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getDefault());
        String threadName = sanitizeFileName(thread == null ? "unknown-thread" : thread.getName());
        String folder = sdf.format(new Date()) + "-" + sanitizeFileName(bundleType) + "-" + threadName;

        Path bundleDir = crashRoot.resolve(folder);
        Files.createDirectories(bundleDir);
        return bundleDir;
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with one
     * underscore, so "Thread #3" becomes "Thread__3"; callers never pass null here.
     */
    private static String sanitizeFileName(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * printStackTrace includes the cause and suppressed sections; a null throwable still produces
     * a file containing a placeholder line.
     */
    private static void writeStacktrace(Path path, Throwable throwable) throws Exception {
        StringWriter sw = new StringWriter(2048);
        PrintWriter pw = new PrintWriter(sw);
        if (throwable != null) {
            throwable.printStackTrace(pw);
        } else {
            pw.println("No throwable provided");
        }
        pw.flush();
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(path, sw.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes JSON Lines, one breadcrumb per line, in snapshot order; the 96-characters-per-entry
     * figure with a floor of 256 is only a buffer sizing hint.
     */
    private static void writeBreadcrumbs(Path path, List<Breadcrumb> breadcrumbs) throws Exception {
        StringBuilder out = new StringBuilder(Math.max(256, breadcrumbs.size() * 96));
        for (Breadcrumb breadcrumb : breadcrumbs) {
            out.append(breadcrumb.toJsonLine()).append('\n');
        }
        Files.write(path, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeJson(Path path, Map<String, Object> jsonMap) throws Exception {
        Files.write(path, JsonUtil.toJson(jsonMap).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A LinkedHashMap keeps keys in insertion order in the JSON output, so the file layout is
     * stable between bundles.
     */
    private static void writeMetadata(Path path,
                                      String bundleType,
                                      String fingerprint,
                                      String likelyTrigger,
                                      int priorOccurrences,
                                      Double secondsSinceSpawnBegin,
                                      Map<String, Object> triggerPayload,
                                      Map<String, Object> likelyTriggerContext) throws Exception {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("bundleType", bundleType);
        out.put("fingerprint", fingerprint);
        out.put("likelyTrigger", likelyTrigger);
        // Null maps become empty objects, so consumers always find likelyTriggerContext and
        // triggerPayload as objects; secondsSinceLastSpawnBegin, by contrast, may be null.
        out.put("likelyTriggerContext", likelyTriggerContext == null ? new LinkedHashMap<String, Object>() : likelyTriggerContext);
        out.put("priorOccurrences", Integer.valueOf(priorOccurrences));
        out.put("secondsSinceLastSpawnBegin", secondsSinceSpawnBegin);
        out.put("triggerPayload", triggerPayload == null ? new LinkedHashMap<String, Object>() : triggerPayload);
        // Date.toString uses the default time zone, unlike the epoch milliseconds written to the
        // index.
        out.put("createdAt", new Date().toString());
        writeJson(path, out);
    }

    /**
     * Plain key=value lines: the probe settings first, then a blank line, then JVM, OS and heap
     * figures sampled at write time.
     */
    private void writeSystemInfo(Path path, Thread crashThread) throws Exception {
        StringBuilder out = new StringBuilder(512);
        out.append("modVersion=").append(modVersion).append('\n');
        out.append("enabled=").append(config.enabled).append('\n');
        out.append("spawnWindowSeconds=").append(config.spawnWindowSeconds).append('\n');
        out.append("breadcrumbLimit=").append(config.breadcrumbLimit).append('\n');
        out.append("journalFlushMillis=").append(config.journalFlushMillis).append('\n');
        out.append("logModelEvents=").append(config.logModelEvents).append('\n');
        out.append("logTextureEvents=").append(config.logTextureEvents).append('\n');
        out.append("logUiEvents=").append(config.logUiEvents).append('\n');
        out.append("devCrashTriggerEnabled=").append(config.devCrashTriggerEnabled).append('\n');
        out.append("devCrashTriggerDelayMillis=").append(config.devCrashTriggerDelayMillis).append('\n');
        out.append("devCrashTriggerSpawnOnly=").append(config.devCrashTriggerSpawnOnly).append('\n');
        out.append("devSelfTestBundleEnabled=").append(config.devSelfTestBundleEnabled).append('\n');
        out.append("devSelfTestBundleDelayMillis=").append(config.devSelfTestBundleDelayMillis).append('\n');
        out.append("devSelfTestBundleSpawnOnly=").append(config.devSelfTestBundleSpawnOnly).append('\n');
        out.append("captureResourceCallsite=").append(config.captureResourceCallsite).append('\n');
        out.append("reduceNoise=").append(config.reduceNoise).append('\n');
        out.append("duplicateWindowMillis=").append(config.duplicateWindowMillis).append('\n');
        out.append('\n');

        out.append("java.version=").append(System.getProperty("java.version")).append('\n');
        out.append("java.vendor=").append(System.getProperty("java.vendor")).append('\n');
        out.append("java.vm.name=").append(System.getProperty("java.vm.name")).append('\n');
        out.append("os.name=").append(System.getProperty("os.name")).append('\n');
        out.append("os.version=").append(System.getProperty("os.version")).append('\n');
        out.append("os.arch=").append(System.getProperty("os.arch")).append('\n');
        out.append("user.dir=").append(System.getProperty("user.dir")).append('\n');
        out.append("processors=").append(Runtime.getRuntime().availableProcessors()).append('\n');
        // The Runtime memory methods report bytes, so these three values are byte counts.
        out.append("heap.max=").append(Runtime.getRuntime().maxMemory()).append('\n');
        out.append("heap.total=").append(Runtime.getRuntime().totalMemory()).append('\n');
        out.append("heap.free=").append(Runtime.getRuntime().freeMemory()).append('\n');
        out.append("crash.thread=").append(crashThread == null ? "unknown" : crashThread.getName()).append('\n');

        Files.write(path, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Never throws: a missing or empty log writes a placeholder, an exception writes its text, and
     * if even that write fails the file is simply absent while the bundle continues.
     */
    private void writeRecentLogTail(Path path) {
        try {
            String fullLog = tryGetClientLog();
            if (fullLog == null || fullLog.isEmpty()) {
                Files.write(path, "Log content unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }

            // Keeps at most the last 300 lines of the full log.
            String tail = tailLines(fullLog, 300);
            Files.write(path, tail.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                Files.write(path, ("Failed to capture log tail: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    // Looked up reflectively so a missing client class only yields no log.
    private static String tryGetClientLog() {
        try {
            Class<?> cls = Class.forName("com.wurmonline.client.WurmClientBase");
            Method method = cls.getDeclaredMethod("getLogContents");
            Object value = method.invoke(null);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String tailLines(String content, int maxLines) {
        if (content == null || content.isEmpty() || maxLines <= 0) {
            return "";
        }
        // String.split drops trailing empty strings, so a log ending in blank lines loses them
        // before the count is taken.
        String[] lines = content.split("\\r?\\n");
        int from = Math.max(0, lines.length - maxLines);
        StringBuilder out = new StringBuilder(content.length() / 2);
        for (int i = from; i < lines.length; i++) {
            out.append(lines[i]).append('\n');
        }
        return out.toString();
    }

    /**
     * The same facts as the metadata, plus session state, last context, suspects, event density
     * and recent events, rendered as text for a person reading the bundle.
     */
    private void writeSummary(Path path,
                             Thread thread,
                             Throwable throwable,
                             SpawnSessionTracker.SessionSnapshot session,
                             Breadcrumb lastMeaningfulContext,
                             List<Breadcrumb> breadcrumbs,
                             LikelyTriggerDetails likelyTriggerDetails,
                             String fingerprint,
                             int priorOccurrences,
                             Double secondsSinceSpawnBegin,
                             String bundleType,
                             Map<String, Object> triggerPayload) throws Exception {
        StringBuilder out = new StringBuilder(1024);
        out.append("ErrorGenius Crash Summary").append('\n');
        out.append("=========================").append('\n');
        out.append("bundleType=").append(bundleType).append('\n');
        out.append("timestamp=").append(new Date()).append('\n');
        out.append("thread=").append(thread == null ? "unknown" : thread.getName()).append('\n');

        if (throwable != null) {
            out.append("exceptionType=").append(throwable.getClass().getName()).append('\n');
            // String.valueOf turns a null message into the text "null" rather than failing.
            out.append("exceptionMessage=").append(String.valueOf(throwable.getMessage())).append('\n');
        } else {
            out.append("exceptionType=unknown").append('\n');
            out.append("exceptionMessage=unknown").append('\n');
        }

        out.append('\n');
        if (session != null) {
            out.append("spawnSessionActive=").append(session.active).append('\n');
            out.append("spawnSessionId=").append(session.sessionId).append('\n');
            out.append("spawnElapsedMillis=").append(session.elapsedMillis).append('\n');
            // An active session shows elapsed seconds to three decimals, so 1534 ms prints 1.534;
            // an inactive one shows the last finish reason instead.
            if (session.active) {
                out.append("spawnElapsedSeconds=").append(String.format(Locale.ROOT, "%.3f", session.elapsedMillis / 1000.0)).append('\n');
            } else {
                out.append("lastSpawnFinishReason=").append(session.lastFinishReason).append('\n');
            }
        } else {
            out.append("spawnSessionActive=unknown").append('\n');
        }
        if (secondsSinceSpawnBegin != null) {
            out.append("secondsSinceLastSpawnBegin=").append(String.format(Locale.ROOT, "%.3f", secondsSinceSpawnBegin.doubleValue())).append('\n');
        } else {
            out.append("secondsSinceLastSpawnBegin=unknown").append('\n');
        }

        out.append('\n');
        if (triggerPayload != null && !triggerPayload.isEmpty()) {
            out.append("triggerPayload=").append(JsonUtil.toJson(triggerPayload)).append('\n');
            out.append('\n');
        }

        Breadcrumb last = lastMeaningfulContext;
        // Without a caller-supplied context this falls back to the newest breadcrumb, so the line
        // may simply show the latest event.
        if (last == null && !breadcrumbs.isEmpty()) {
            last = breadcrumbs.get(breadcrumbs.size() - 1);
        }
        if (last != null) {
            out.append("lastMeaningfulContext=")
                    .append(last.getCategory())
                    .append(" :: ")
                    .append(last.getSummary())
                    .append('\n');
            out.append("lastContextPayload=")
                    .append(JsonUtil.toJson(last.getPayload()))
                    .append('\n');
        } else {
            out.append("lastMeaningfulContext=none").append('\n');
        }

        out.append('\n');
        // writeBundle always passes a details object whose summary the constructor keeps non-null,
        // so this fallback text only applies if that changes.
        String likelyTrigger = likelyTriggerDetails == null ? null : likelyTriggerDetails.summary;
        if (likelyTrigger == null) {
            likelyTrigger = "Unknown; review stacktrace and breadcrumbs";
        }
        out.append("fingerprint=").append(fingerprint).append('\n');
        out.append("priorOccurrences=").append(priorOccurrences).append('\n');
        out.append("likelyTrigger=").append(likelyTrigger).append('\n');
        // The context line is printed only when the chosen breadcrumb contributed at least one
        // non-null key.
        if (likelyTriggerDetails != null && likelyTriggerDetails.context != null && !likelyTriggerDetails.context.isEmpty()) {
            out.append("likelyTriggerContext=").append(JsonUtil.toJson(likelyTriggerDetails.context)).append('\n');
        }
        out.append("causeChain=").append(formatCauseChain(throwable)).append('\n');
        out.append('\n');
        out.append("topSuspects=").append('\n');
        // Each list pools values from all its keys across every breadcrumb, so the same text under
        // modelName and itemModel is counted together; the top 4 are shown.
        out.append("- models=").append(JsonUtil.toJson(topValues(collectSignalCounts(breadcrumbs, "modelName", "creatureModel", "itemModel", "playerBodyModel"), 4))).append('\n');
        out.append("- textures=").append(JsonUtil.toJson(topValues(collectSignalCounts(breadcrumbs, "textureName"), 4))).append('\n');
        out.append("- objects=").append(JsonUtil.toJson(topValues(collectSignalCounts(breadcrumbs, "name", "itemName", "creatureName", "hoverName", "baseName"), 4))).append('\n');
        out.append("- ids=").append(JsonUtil.toJson(topValues(collectSignalCounts(breadcrumbs, "id", "itemId", "wurmId"), 4))).append('\n');
        out.append('\n');
        out.append("eventDensityTail=").append('\n');
        // Only the newest 120 breadcrumbs are counted, with categories listed in order of first
        // appearance within that tail.
        out.append(JsonUtil.toJson(countEventTypesTail(breadcrumbs, 120))).append('\n');
        out.append('\n');
        out.append("recentEvents=").append('\n');

        // The last 12 breadcrumbs, listed oldest first.
        List<Breadcrumb> tail = tailBreadcrumbs(breadcrumbs, 12);
        for (Breadcrumb breadcrumb : tail) {
            out.append("- ")
                    .append(breadcrumb.getIsoTime())
                    .append(" [")
                    .append(breadcrumb.getCategory())
                    .append("] ")
                    .append(breadcrumb.getSummary())
                    .append('\n');
        }

        Files.write(path, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends one JSON object per line to the shared index, creating it on first use;
     * readPriorFingerprintCount scans this file.
     */
    private void appendCrashIndex(Path bundleDir,
                                  String bundleType,
                                  Thread thread,
                                  Throwable throwable,
                                  String likelyTrigger,
                                  String fingerprint,
                                  int priorOccurrences,
                                  SpawnSessionTracker.SessionSnapshot session,
                                  Double secondsSinceSpawnBegin) {
        try {
            Path indexPath = outputRoot.resolve("crash-index.jsonl");
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            // Taken here, so it is slightly later than the time used for the spawn delta.
            entry.put("tsEpochMs", Long.valueOf(System.currentTimeMillis()));
            entry.put("bundleType", bundleType);
            entry.put("bundlePath", bundleDir.toString());
            entry.put("bundleFolder", bundleDir.getFileName().toString());
            entry.put("thread", thread == null ? "unknown" : thread.getName());
            entry.put("exceptionType", throwable == null ? "unknown" : throwable.getClass().getName());
            entry.put("exceptionMessage", throwable == null ? "unknown" : String.valueOf(throwable.getMessage()));
            entry.put("fingerprint", fingerprint);
            entry.put("likelyTrigger", likelyTrigger);
            entry.put("priorOccurrences", Integer.valueOf(priorOccurrences));
            entry.put("secondsSinceLastSpawnBegin", secondsSinceSpawnBegin);
            // Session keys are left out of the line entirely when no snapshot was given, rather
            // than being written as null.
            if (session != null) {
                entry.put("spawnSessionActive", session.active);
                entry.put("spawnSessionId", session.sessionId);
            }

            String line = JsonUtil.toJson(entry) + "\n";
            Files.write(indexPath, line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to append crash index", e);
        }
    }

    /**
     * Returns 0 for an empty fingerprint, a missing index or a read failure; the whole index is
     * read on every call, so the cost grows with the file.
     */
    private int readPriorFingerprintCount(String fingerprint) {
        if (fingerprint == null || fingerprint.isEmpty()) {
            return 0;
        }
        Path indexPath = outputRoot.resolve("crash-index.jsonl");
        if (!Files.exists(indexPath)) {
            return 0;
        }
        try {
            // Counts index lines whose serialized entry carries this fingerprint.
            String token = "\"fingerprint\":\"" + fingerprint + "\"";
            int count = 0;
            List<String> lines = Files.readAllLines(indexPath, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line != null && line.contains(token)) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to read crash index", e);
            return 0;
        }
    }

    /**
     * Joins up to 8 throwables with " -> ", adding the message in brackets when present; a
     * RuntimeException "boom" caused by an IOException with no message gives
     * "java.lang.RuntimeException[boom] -> java.io.IOException".
     */
    private static String formatCauseChain(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        StringBuilder out = new StringBuilder(192);
        int depth = 0;
        Throwable current = throwable;
        // The depth cap of 8 also bounds the loop if causes form a cycle.
        while (current != null && depth < 8) {
            if (depth > 0) {
                out.append(" -> ");
            }
            out.append(current.getClass().getName());
            String message = String.valueOf(current.getMessage());
            // String.valueOf turns a null message into "null", so that text is what gets filtered
            // here; a message that literally reads "null" is dropped too.
            if (message != null && !message.isEmpty() && !"null".equals(message)) {
                out.append("[").append(message).append("]");
            }
            current = current.getCause();
            depth++;
        }
        return out.toString();
    }

    /**
     * SHA-1 over the class, message, cause chain, up to 12 top frames as class#method:line, and
     * the trigger text, rendered as 40 lowercase hex characters.
     */
    private static String computeFingerprint(Throwable throwable, String likelyTrigger) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder seed = new StringBuilder(1024);
            if (throwable != null) {
                seed.append(throwable.getClass().getName()).append('\n');
                seed.append(String.valueOf(throwable.getMessage())).append('\n');
                seed.append(formatCauseChain(throwable)).append('\n');
                // Line numbers are in the seed, so a build that shifts code lines produces new
                // fingerprints for the same fault.
                StackTraceElement[] trace = throwable.getStackTrace();
                int count = Math.min(trace.length, 12);
                for (int i = 0; i < count; i++) {
                    seed.append(trace[i].getClassName())
                            .append('#')
                            .append(trace[i].getMethodName())
                            .append(':')
                            .append(trace[i].getLineNumber())
                            .append('\n');
                }
            } else {
                seed.append("unknown-throwable\n");
            }
            seed.append("trigger=").append(String.valueOf(likelyTrigger));
            byte[] hash = digest.digest(seed.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xFF turns a signed byte into 0 to 255 so that a byte of -1 prints
                // as "ff" rather than as a negative value.
                hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 0xFF)));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every bundle written after a digest failure gets this same text, so they all share
            // one prior-occurrence count.
            return "fingerprint-unavailable";
        }
    }

    /**
     * Scans newest to oldest and uses the most recent SPAWN_BEGIN; 2500 ms ago gives 2.5, and a
     * timestamp ahead of now is clamped to 0.0; null when no such breadcrumb exists.
     */
    private static Double secondsSinceLastSpawnBegin(List<Breadcrumb> breadcrumbs, long nowEpochMs) {
        if (breadcrumbs == null || breadcrumbs.isEmpty()) {
            return null;
        }
        for (int i = breadcrumbs.size() - 1; i >= 0; i--) {
            Breadcrumb breadcrumb = breadcrumbs.get(i);
            if (breadcrumb.getCategory() == EventTypes.SPAWN_BEGIN) {
                long delta = Math.max(0L, nowEpochMs - breadcrumb.getTsEpochMs());
                return Double.valueOf(delta / 1000.0);
            }
        }
        return null;
    }

    /**
     * Returns a new list rather than a subList view, so callers are not tied to the snapshot list;
     * count 12 on 5 breadcrumbs returns all 5.
     */
    private static List<Breadcrumb> tailBreadcrumbs(List<Breadcrumb> breadcrumbs, int count) {
        if (breadcrumbs == null || breadcrumbs.isEmpty() || count <= 0) {
            return new ArrayList<Breadcrumb>();
        }
        int from = Math.max(0, breadcrumbs.size() - count);
        return new ArrayList<Breadcrumb>(breadcrumbs.subList(from, breadcrumbs.size()));
    }

    /**
     * Walks from newest to oldest and returns at the first breadcrumb whose category is in any
     * listed group, so a recent model-load-begin outranks an older load failure; the if order only
     * matters within that one breadcrumb.
     */
    private static LikelyTriggerDetails inferLikelyTriggerDetails(List<Breadcrumb> breadcrumbs) {
        if (breadcrumbs == null || breadcrumbs.isEmpty()) {
            return new LikelyTriggerDetails("No breadcrumb context available", new LinkedHashMap<String, Object>());
        }

        for (int i = breadcrumbs.size() - 1; i >= 0; i--) {
            Breadcrumb breadcrumb = breadcrumbs.get(i);
            EventTypes type = breadcrumb.getCategory();
            if (type == EventTypes.MODEL_LOAD_FAIL) {
                return new LikelyTriggerDetails(
                        "Model load failure close to crash: " + firstPayloadValue(breadcrumb.getPayload(), "modelName", "url"),
                        extractContext(breadcrumb.getPayload(), "modelName", "url", "cause", "modelDataClass"));
            }
            if (type == EventTypes.TEXTURE_LOAD_FAIL) {
                return new LikelyTriggerDetails(
                        "Texture/resource load failure close to crash: " + firstPayloadValue(breadcrumb.getPayload(), "textureName", "exceptionType"),
                        extractContext(breadcrumb.getPayload(), "textureName", "filter", "exceptionType", "exceptionMessage"));
            }
            if (type == EventTypes.EXCEPTION) {
                return new LikelyTriggerDetails(
                        "Unhandled exception close to crash",
                        extractContext(breadcrumb.getPayload(), "exceptionType", "exceptionMessage"));
            }
            if (type == EventTypes.EQUIPMENT_ATTACH) {
                return new LikelyTriggerDetails(
                        "Equipment/appearance attach path close to crash",
                        extractContext(breadcrumb.getPayload(), "wurmId", "slot", "model", "rarity"));
            }
            if (type == EventTypes.WINDOW_INIT || type == EventTypes.HUD_READY) {
                return new LikelyTriggerDetails(
                        "UI/HUD initialization path close to crash",
                        extractContext(breadcrumb.getPayload(), "windowType", "title", "inventoryWindowId"));
            }
            if (type == EventTypes.INVENTORY_SYNC) {
                return new LikelyTriggerDetails(
                        "Inventory synchronization path close to crash",
                        extractContext(breadcrumb.getPayload(), "inventoryWindowId", "itemId", "baseName", "parentId"));
            }
            if (type == EventTypes.CREATURE_ADD || type == EventTypes.ITEM_ADD || type == EventTypes.WORLD_OBJECT_ADD) {
                return new LikelyTriggerDetails(
                        "World object population path close to crash",
                        extractContext(breadcrumb.getPayload(), "id", "name", "modelName", "itemName", "creatureName", "class"));
            }
            if (type == EventTypes.MODEL_LOAD_BEGIN) {
                return new LikelyTriggerDetails(
                        "Model request pressure close to crash",
                        extractContext(breadcrumb.getPayload(), "modelName", "requestThread", "resourceLoader"));
            }
            if (type == EventTypes.TEXTURE_LOAD_BEGIN) {
                return new LikelyTriggerDetails(
                        "Texture request pressure close to crash",
                        extractContext(breadcrumb.getPayload(), "textureName", "filter", "requestThread", "resourceLoader"));
            }
        }

        // No listed category was found, so the newest breadcrumb's category and summary are
        // reported as context under the unknown summary.
        Breadcrumb last = breadcrumbs.get(breadcrumbs.size() - 1);
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("category", last.getCategory() == null ? "UNKNOWN" : last.getCategory().name());
        context.put("summary", last.getSummary());
        return new LikelyTriggerDetails("Unknown; review stacktrace and breadcrumbs", context);
    }

    /**
     * Copies only the listed keys whose values are non-null, in the order the keys are given;
     * absent keys are simply omitted.
     */
    private static Map<String, Object> extractContext(Map<String, Object> payload, String... keys) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (payload == null || keys == null) {
            return out;
        }
        for (String key : keys) {
            if (payload.containsKey(key) && payload.get(key) != null) {
                out.put(key, payload.get(key));
            }
        }
        return out;
    }

    /**
     * Returns the first value whose trimmed text is non-empty and not "null" in any case; with
     * modelName "" and url "foo" it returns "foo", and "unknown" if none qualifies.
     */
    private static String firstPayloadValue(Map<String, Object> payload, String... keys) {
        if (payload == null || keys == null) {
            return "unknown";
        }
        for (String key : keys) {
            Object value = payload.get(key);
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                return text;
            }
        }
        return "unknown";
    }

    /**
     * Counts trimmed text values, skipping null, empty and "null" entries; the HashMap gives no
     * order, which topValues supplies by sorting.
     */
    private static Map<String, Integer> collectSignalCounts(List<Breadcrumb> breadcrumbs, String... keys) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        if (breadcrumbs == null || breadcrumbs.isEmpty() || keys == null) {
            return counts;
        }
        for (Breadcrumb breadcrumb : breadcrumbs) {
            if (breadcrumb == null || breadcrumb.getPayload() == null) {
                continue;
            }
            Map<String, Object> payload = breadcrumb.getPayload();
            for (String key : keys) {
                Object value = payload.get(key);
                if (value == null) {
                    continue;
                }
                String text = String.valueOf(value).trim();
                if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
                    continue;
                }
                Integer count = counts.get(text);
                counts.put(text, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            }
        }
        return counts;
    }

    /**
     * Sorts by count descending and then by key ascending; counts a=2, b=5, c=2 with a limit of 2
     * yield "b (5)" and "a (2)".
     */
    private static List<String> topValues(Map<String, Integer> counts, int maxEntries) {
        if (counts == null || counts.isEmpty() || maxEntries <= 0) {
            return new ArrayList<String>();
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> left, Map.Entry<String, Integer> right) {
                int byCount = Integer.compare(right.getValue().intValue(), left.getValue().intValue());
                if (byCount != 0) {
                    return byCount;
                }
                return left.getKey().compareTo(right.getKey());
            }
        });
        int limit = Math.min(maxEntries, entries.size());
        List<String> out = new ArrayList<String>(limit);
        for (int i = 0; i < limit; i++) {
            Map.Entry<String, Integer> entry = entries.get(i);
            out.add(entry.getKey() + " (" + entry.getValue().intValue() + ")");
        }
        return out;
    }

    /**
     * Tallies categories over only the last maxEntries breadcrumbs, mapping a null category to
     * UNKNOWN.
     */
    private static Map<String, Integer> countEventTypesTail(List<Breadcrumb> breadcrumbs, int maxEntries) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        if (breadcrumbs == null || breadcrumbs.isEmpty()) {
            return counts;
        }
        List<Breadcrumb> tail = tailBreadcrumbs(breadcrumbs, maxEntries);
        for (Breadcrumb breadcrumb : tail) {
            String key = breadcrumb.getCategory() == null ? "UNKNOWN" : breadcrumb.getCategory().name();
            Integer count = counts.get(key);
            counts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }
        return counts;
    }

    /**
     * The constructor replaces a blank summary with "Unknown" and a null context with an empty
     * map, so readers never see null in either field.
     */
    private static final class LikelyTriggerDetails {
        private final String summary;
        private final Map<String, Object> context;

        private LikelyTriggerDetails(String summary, Map<String, Object> context) {
            this.summary = summary == null || summary.trim().isEmpty() ? "Unknown" : summary;
            this.context = context == null ? new LinkedHashMap<String, Object>() : context;
        }
    }

}
