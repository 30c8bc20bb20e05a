/*
 * Collects diagnostic breadcrumbs and, when an uncaught exception reaches the default handler,
 * writes a crash bundle built from them. Each event enters through breadcrumb(), which copies the
 * payload, drops duplicates in noisy categories and adds spawn-session fields. It then stores the
 * event in the bounded buffer and as the last meaningful context. SpawnSessionTracker callbacks
 * open and close the DiskJournal for each session. A single scheduler thread writes a buffer
 * snapshot to the journal every journalFlushMillis, but only while a session is active. Two
 * optional dev features, a forced crash and a self-test bundle, reuse the same capture path.
 */
package com.priveto.wu.client.errorgenius;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ErrorGeniusRuntime {
    private static final Logger LOGGER = Logger.getLogger(ErrorGeniusRuntime.class.getName());

    private final ProbeConfig config;
    private final BreadcrumbBuffer breadcrumbBuffer;
    private final StateResolvers stateResolvers;
    private final DiskJournal diskJournal;
    private final CrashBundleWriter crashBundleWriter;
    private final ScheduledExecutorService scheduler;
    private final SpawnSessionTracker spawnSessionTracker;
    /**
     * Holds the most recent recorded breadcrumb of any category, and is passed to bundles as the
     * last context.
     */
    private final AtomicReference<Breadcrumb> lastMeaningful = new AtomicReference<Breadcrumb>();
    /**
     * Maps each dedup key to the time it was last recorded (not last suppressed). Entries are
     * overwritten but not removed.
     */
    private final Map<String, Long> recentBreadcrumbMs = new ConcurrentHashMap<String, Long>();
    /**
     * Counts suppressed repeats per key until the next recorded occurrence reports and clears
     * them.
     */
    private final Map<String, Integer> suppressedDuplicateCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * A one-shot guard: only the first uncaught exception gets a bundle, and later ones go
     * straight to the previous handler.
     */
    private final AtomicBoolean crashHandling = new AtomicBoolean(false);
    private final AtomicBoolean devCrashTriggerFired = new AtomicBoolean(false);
    private final AtomicBoolean devSelfTestBundleFired = new AtomicBoolean(false);
    private final String modVersion;

    private volatile Thread.UncaughtExceptionHandler previousDefaultHandler;

    public ErrorGeniusRuntime(ProbeConfig config, String modVersion) {
        this.config = config;
        // A null or blank version becomes "dev".
        this.modVersion = modVersion == null || modVersion.trim().isEmpty() ? "dev" : modVersion.trim();
        this.breadcrumbBuffer = new BreadcrumbBuffer(config.breadcrumbLimit);
        this.stateResolvers = new StateResolvers();

        // A relative outputDir is resolved against the working directory. If the directory cannot
        // be created, startup continues and the journal and bundle writer hit their own I/O errors
        // later.
        Path outputRoot = Paths.get(config.outputDir).toAbsolutePath().normalize();
        try {
            Files.createDirectories(outputRoot);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not create output directory " + outputRoot, e);
        }

        this.diskJournal = new DiskJournal(outputRoot);
        this.crashBundleWriter = new CrashBundleWriter(outputRoot, config, breadcrumbBuffer, stateResolvers, this.modVersion);

        // The periodic flushes and the delayed self-test share this one daemon thread, which does
        // not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ErrorGenius-Journal");
                t.setDaemon(true);
                return t;
            }
        });

        // On begin, the journal directory is opened before SPAWN_BEGIN is recorded, so the first
        // flush has a target.
        this.spawnSessionTracker = new SpawnSessionTracker(config, scheduler, new SpawnSessionTracker.SessionEventSink() {
            @Override
            public void onSpawnBegin(String sessionId, long startEpochMs, Map<String, Object> payload) {
                diskJournal.onSpawnBegin(sessionId);
                breadcrumb(EventTypes.SPAWN_BEGIN, "Spawn session started", payload);
                scheduleDevSelfTestBundle(sessionId);
            }

            @Override
            public void onSpawnFinish(String sessionId, long startEpochMs, long endEpochMs, String reason) {
                Map<String, Object> payload = new LinkedHashMap<String, Object>();
                payload.put("sessionId", sessionId);
                payload.put("reason", reason);
                // Clamped to zero in case the wall clock moved backwards during the session.
                payload.put("durationMs", Math.max(0L, endEpochMs - startEpochMs));
                breadcrumb(EventTypes.SPAWN_FINISH, "Spawn session finished", payload);
                // This must run before diskJournal.onSpawnFinish, because a flush after that finds
                // no active file and writes nothing, which would leave SPAWN_FINISH out of the
                // journal.
                flushJournalNow();
                diskJournal.onSpawnFinish();
            }
        });

        // The period must be positive, or scheduleAtFixedRate throws and the constructor fails.
        // Because the executor has one thread, a slow flush delays the next run.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!spawnSessionTracker.isActive()) {
                    return;
                }
                flushJournalNow();
            }
        }, config.journalFlushMillis, config.journalFlushMillis, TimeUnit.MILLISECONDS);
    }

    public ProbeConfig getConfig() {
        return config;
    }

    public StateResolvers getStateResolvers() {
        return stateResolvers;
    }

    public boolean isSpawnSessionActive() {
        return spawnSessionTracker.isActive();
    }

    public void installUncaughtExceptionHandler() {
        // The earlier handler is saved so that every uncaught exception is still passed on to it
        // after capture.
        previousDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }

    public void startSpawnSession(Map<String, Object> payload) {
        spawnSessionTracker.beginSession(payload);
    }

    public void markLocalPlayerReady(Map<String, Object> payload) {
        breadcrumb(EventTypes.LOCAL_PLAYER_READY, "Local player body added to world", payload);
        spawnSessionTracker.markLocalPlayerReady();
    }

    public void markHudReady(Map<String, Object> payload) {
        breadcrumb(EventTypes.HUD_READY, "HUD visible during spawn session", payload);
        spawnSessionTracker.markHudReady();
    }

    /**
     * Returns at once when the mod is disabled or the category is null. The payload is copied so
     * that the keys added here never touch the caller's map.
     */
    public void breadcrumb(EventTypes category, String summary, Map<String, Object> payload) {
        if (!config.enabled || category == null) {
            return;
        }

        long now = System.currentTimeMillis();
        Map<String, Object> safePayload = new LinkedHashMap<String, Object>();
        if (payload != null) {
            safePayload.putAll(payload);
        }

        // Deduplication runs on the copy, so a recorded repeat can gain a suppressedDuplicates
        // entry.
        if (shouldSuppressDuplicate(category, summary, safePayload, now)) {
            return;
        }

        SpawnSessionTracker.SessionSnapshot snapshot = spawnSessionTracker.snapshot();
        safePayload.put("spawnSessionActive", snapshot.active);
        if (snapshot.active) {
            safePayload.put("spawnSessionId", snapshot.sessionId);
            safePayload.put("spawnElapsedMs", snapshot.elapsedMillis);
        }

        Breadcrumb breadcrumb = new Breadcrumb(now, Thread.currentThread().getName(), category, summary, safePayload);
        breadcrumbBuffer.add(breadcrumb);
        lastMeaningful.set(breadcrumb);
        // This call can throw a RuntimeException into whoever called breadcrumb, and that is how
        // the dev crash trigger works.
        maybeTriggerDevCrash(category, summary, snapshot);
    }

    public void warning(String summary, Throwable throwable, Map<String, Object> payload) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (payload != null) {
            data.putAll(payload);
        }
        if (throwable != null) {
            data.put("warningType", throwable.getClass().getName());
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // value out.
            data.put("warningMessage", String.valueOf(throwable.getMessage()));
        }
        breadcrumb(EventTypes.WARNING, summary, data);
    }

    public void exception(String summary, Throwable throwable, Map<String, Object> payload) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (payload != null) {
            data.putAll(payload);
        }
        if (throwable != null) {
            data.put("exceptionType", throwable.getClass().getName());
            data.put("exceptionMessage", String.valueOf(throwable.getMessage()));
        }
        breadcrumb(EventTypes.EXCEPTION, summary, data);
    }

    /**
     * Exceptions are caught here because the periodic task calls this method, and an exception
     * escaping a scheduleAtFixedRate task would stop all later runs.
     */
    public void flushJournalNow() {
        try {
            diskJournal.flushSnapshot(breadcrumbBuffer.snapshot());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to flush journal snapshot", e);
        }
    }

    /**
     * The order is deliberate: record the exception, flush the journal so the file on disk
     * includes it, then write the bundle. The finally block passes the exception on whether or not
     * capture succeeded.
     */
    private void handleUncaughtException(Thread thread, Throwable throwable) {
        if (!crashHandling.compareAndSet(false, true)) {
            delegateToPreviousHandler(thread, throwable);
            return;
        }

        try {
            exception("Uncaught exception reached default handler", throwable, null);
            flushJournalNow();

            SpawnSessionTracker.SessionSnapshot session = spawnSessionTracker.snapshot();
            Breadcrumb lastContext = lastMeaningful.get();
            Path bundleDir = crashBundleWriter.writeCrashBundle(thread, throwable, session, lastContext);
            if (bundleDir != null) {
                LOGGER.severe("ErrorGenius wrote crash bundle: " + bundleDir);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "ErrorGenius failed while handling uncaught exception", t);
        } finally {
            delegateToPreviousHandler(thread, throwable);
        }
    }

    /**
     * Fires at most once per runtime, only for non-EXCEPTION events, and only once session elapsed
     * time reaches the delay. For example, with a 5000 ms delay, an event at 3200 ms returns early
     * and the next one at 5100 ms throws.
     */
    private void maybeTriggerDevCrash(EventTypes category, String summary, SpawnSessionTracker.SessionSnapshot snapshot) {
        if (!config.devCrashTriggerEnabled) {
            return;
        }

        // Avoid recursive exception amplification if the source event is already an exception.
        if (category == EventTypes.EXCEPTION) {
            return;
        }

        // With spawnOnly set, events outside an active session are ignored.
        if (config.devCrashTriggerSpawnOnly && (snapshot == null || !snapshot.active)) {
            return;
        }

        if (snapshot == null || snapshot.elapsedMillis < config.devCrashTriggerDelayMillis) {
            return;
        }

        if (!devCrashTriggerFired.compareAndSet(false, true)) {
            return;
        }

        String source = summary == null || summary.trim().isEmpty() ? "unknown" : summary.trim();

        // The journal is flushed before throwing so the event that triggered the crash is already
        // on disk.
        flushJournalNow();

        throw new RuntimeException(
                "ErrorGenius dev crash trigger fired after " + snapshot.elapsedMillis + "ms during spawn; source=" + source
        );
    }

    /**
     * The self-test runs on the scheduler thread after devSelfTestBundleDelayMillis, whether or
     * not the session is still active by then.
     */
    private void scheduleDevSelfTestBundle(final String sessionId) {
        if (!config.devSelfTestBundleEnabled) {
            return;
        }

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                triggerDevSelfTestBundle(sessionId);
            }
        }, config.devSelfTestBundleDelayMillis, TimeUnit.MILLISECONDS);
    }

    private void triggerDevSelfTestBundle(String scheduledSessionId) {
        SpawnSessionTracker.SessionSnapshot snapshot = spawnSessionTracker.snapshot();
        if (snapshot == null) {
            return;
        }

        // This only skips when both ids are known and differ, meaning a newer session started
        // during the delay.
        if (config.devSelfTestBundleSpawnOnly && scheduledSessionId != null && snapshot.sessionId != null
                && !scheduledSessionId.equals(snapshot.sessionId)) {
            return;
        }

        if (!devSelfTestBundleFired.compareAndSet(false, true)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("sourceCategory", "SPAWN_TIMER");
        payload.put("sourceSummary", "Scheduled self-test trigger");
        payload.put("elapsedMs", snapshot.elapsedMillis);
        payload.put("triggerThread", Thread.currentThread().getName());
        payload.put("scheduledSessionId", scheduledSessionId);
        payload.put("observedSessionId", snapshot.sessionId);
        // This warning is recorded before lastMeaningful is read, so it is normally the last
        // context in the bundle unless another thread records something in between.
        breadcrumb(EventTypes.WARNING, "Dev self-test bundle trigger fired", payload);

        final Breadcrumb lastContext = lastMeaningful.get();
        // The bundle is written on its own daemon thread so the scheduler keeps doing its periodic
        // flushes. The snapshot taken above is reused, so the bundle reflects the moment the
        // trigger fired.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    flushJournalNow();
                    Throwable synthetic = new RuntimeException(
                            "ErrorGenius self-test bundle trigger (no real crash); source=" + payload.get("sourceSummary")
                    );
                    Path bundleDir = crashBundleWriter.writeSelfTestBundle(
                            Thread.currentThread(),
                            synthetic,
                            snapshot,
                            lastContext,
                            payload
                    );
                    if (bundleDir != null) {
                        LOGGER.info("ErrorGenius wrote self-test bundle: " + bundleDir);
                    }
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "ErrorGenius failed to write self-test bundle", t);
                }
            }
        }, "ErrorGenius-SelfTestWriter");
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Falls back to printing the stack trace when no earlier handler exists or when that handler
     * throws.
     */
    private void delegateToPreviousHandler(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler handler = previousDefaultHandler;
        if (handler != null) {
            try {
                handler.uncaughtException(thread, throwable);
                return;
            } catch (Throwable ignored) {
                // Avoid secondary failure while already handling crash data.
            }
        }

        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    /**
     * For example, with a 1000 ms window, a key recorded at t=0 is suppressed at 400 and at 800
     * (count 2). At 1200, 1200 - 0 >= 1000, so the event is recorded, its time becomes 1200, and
     * it carries suppressedDuplicates=2. A window of zero or less turns deduplication off.
     */
    private boolean shouldSuppressDuplicate(EventTypes category,
                                            String summary,
                                            Map<String, Object> payload,
                                            long now) {
        if (!config.reduceNoise || config.duplicateWindowMillis <= 0L) {
            return false;
        }
        if (!isNoisyCategory(category)) {
            return false;
        }

        String key = buildDedupKey(category, summary, payload);
        Long previous = recentBreadcrumbMs.get(key);
        if (previous != null && now - previous < config.duplicateWindowMillis) {
            Integer count = suppressedDuplicateCounts.get(key);
            suppressedDuplicateCounts.put(key, count == null ? 1 : count + 1);
            return true;
        }

        recentBreadcrumbMs.put(key, now);
        Integer suppressed = suppressedDuplicateCounts.remove(key);
        if (suppressed != null && suppressed > 0 && payload != null) {
            payload.put("suppressedDuplicates", suppressed);
        }
        return false;
    }

    /**
     * Only these six categories are ever deduplicated, and all other events are always recorded.
     */
    private static boolean isNoisyCategory(EventTypes category) {
        return category == EventTypes.TEXTURE_LOAD_BEGIN
                || category == EventTypes.MODEL_LOAD_BEGIN
                || category == EventTypes.WORLD_OBJECT_ADD
                || category == EventTypes.CREATURE_ADD
                || category == EventTypes.ITEM_ADD
                || category == EventTypes.INVENTORY_SYNC;
    }

    /**
     * Builds CATEGORY|primary or CATEGORY|primary|secondary. For example, TEXTURE_LOAD_BEGIN with
     * textureName "rock.png" and layer 2 gives "TEXTURE_LOAD_BEGIN|rock.png|2". With no primary
     * key present, the summary is used instead, or "unspecified" when the summary is null.
     */
    private static String buildDedupKey(EventTypes category, String summary, Map<String, Object> payload) {
        StringBuilder out = new StringBuilder(96);
        out.append(category == null ? "UNKNOWN" : category.name()).append('|');

        String primary = firstPayloadValue(payload,
                "textureName", "modelName",
                "id", "itemId", "wurmId",
                "inventoryWindowId", "windowType",
                "name", "baseName", "itemName", "creatureName", "hoverName");
        if (primary == null || primary.isEmpty()) {
            primary = summary == null ? "unspecified" : summary;
        }
        out.append(primary);

        String secondary = firstPayloadValue(payload, "class", "layer", "slot", "filter");
        if (secondary != null && !secondary.isEmpty()) {
            out.append('|').append(secondary);
        }

        return out.toString();
    }

    /**
     * Returns the trimmed value of the first listed key, in order, whose value is non-null,
     * non-blank and not the literal "null" in any case. It returns null when no key qualifies.
     */
    private static String firstPayloadValue(Map<String, Object> payload, String... keys) {
        if (payload == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = payload.get(key);
            if (value != null) {
                String asString = String.valueOf(value).trim();
                if (!asString.isEmpty() && !"null".equalsIgnoreCase(asString)) {
                    return asString;
                }
            }
        }
        return null;
    }
}
