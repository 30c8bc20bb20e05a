/*
 * Tracks one spawn session at a time. beginSession opens it and schedules a timeout, and it closes
 * on the first of three events: a later beginSession (restart), the timeout firing, or both ready
 * signals seen at least 2 s after the start. All mutable state is guarded by the tracker's own
 * monitor, and sink callbacks run while that lock is held, so a slow sink delays every other
 * caller, including the timeout thread.
 */
package com.priveto.wu.client.errorgenius;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SpawnSessionTracker {
    private final ProbeConfig config;
    private final ScheduledExecutorService scheduler;
    private final SessionEventSink sink;

    private boolean active;
    private long startEpochMs;
    private String sessionId;
    private boolean localPlayerReadySeen;
    private boolean hudReadySeen;
    /**
     * Never reset; it numbers session ids and also tells a scheduled timeout whether its session
     * is still the current one.
     */
    private long sessionCounter;
    private ScheduledFuture<?> timeoutTask;
    /**
     * These keep the last finish after a session ends; sessionId is not cleared either, so a
     * snapshot taken later still shows the old id.
     */
    private String lastFinishReason = "none";
    private long lastFinishEpochMs = 0L;

    public interface SessionEventSink {
        void onSpawnBegin(String sessionId, long startEpochMs, Map<String, Object> payload);
        void onSpawnFinish(String sessionId, long startEpochMs, long endEpochMs, String reason);
    }

    public static final class SessionSnapshot {
        public final boolean active;
        public final String sessionId;
        public final long startEpochMs;
        public final long nowEpochMs;
        public final long elapsedMillis;
        public final String lastFinishReason;
        public final long lastFinishEpochMs;

        private SessionSnapshot(
                boolean active,
                String sessionId,
                long startEpochMs,
                long nowEpochMs,
                long elapsedMillis,
                String lastFinishReason,
                long lastFinishEpochMs
        ) {
            this.active = active;
            this.sessionId = sessionId;
            this.startEpochMs = startEpochMs;
            this.nowEpochMs = nowEpochMs;
            this.elapsedMillis = elapsedMillis;
            this.lastFinishReason = lastFinishReason;
            this.lastFinishEpochMs = lastFinishEpochMs;
        }
    }

    public SpawnSessionTracker(ProbeConfig config, ScheduledExecutorService scheduler, SessionEventSink sink) {
        this.config = config;
        this.scheduler = scheduler;
        this.sink = sink;
    }

    public synchronized void beginSession(Map<String, Object> payload) {
        long now = System.currentTimeMillis();
        // Closing the open session first means the sink sees onSpawnFinish for the old id before
        // onSpawnBegin for the new one.
        if (active) {
            finishSessionLocked(now, "restart");
        }

        active = true;
        startEpochMs = now;
        localPlayerReadySeen = false;
        hudReadySeen = false;
        sessionCounter++;
        // For example the third session started at now=5000 gets id spawn-5000-3; the counter
        // keeps ids distinct even for two starts in the same millisecond.
        sessionId = "spawn-" + now + "-" + sessionCounter;

        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }

        final long timedSession = sessionCounter;
        timeoutTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                timeoutIfActive(timedSession);
            }
        }, config.spawnWindowSeconds, TimeUnit.SECONDS);

        // The caller's map is left untouched; a sessionId key already in it is overwritten but
        // keeps its position, otherwise sessionId is added last.
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if (payload != null) {
            copy.putAll(payload);
        }
        copy.put("sessionId", sessionId);

        sink.onSpawnBegin(sessionId, startEpochMs, copy);
    }

    /**
     * Ignored while no session is open, so a signal sent before beginSession is not remembered;
     * the two signals may arrive in either order.
     */
    public synchronized void markLocalPlayerReady() {
        if (!active) {
            return;
        }
        localPlayerReadySeen = true;
        tryFinishForReadySignalsLocked();
    }

    public synchronized void markHudReady() {
        if (!active) {
            return;
        }
        hudReadySeen = true;
        tryFinishForReadySignalsLocked();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized SessionSnapshot snapshot() {
        long now = System.currentTimeMillis();
        // Zero when inactive; the max guards against the wall clock moving backwards.
        long elapsed = active && startEpochMs > 0L ? Math.max(0L, now - startEpochMs) : 0L;
        return new SessionSnapshot(
                active,
                sessionId,
                startEpochMs,
                now,
                elapsed,
                lastFinishReason,
                lastFinishEpochMs
        );
    }

    /**
     * Runs on the scheduler thread and re-checks under the lock that its own session is still
     * active, since it may have ended or been restarted first; cancel(false) can't stop a task
     * already waiting for the lock.
     */
    private synchronized void timeoutIfActive(long timedSession) {
        if (!active || timedSession != sessionCounter) {
            return;
        }
        finishSessionLocked(System.currentTimeMillis(), "timeout");
    }

    private void tryFinishForReadySignalsLocked() {
        if (!localPlayerReadySeen || !hudReadySeen) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - startEpochMs;
        // Early flags stay set but nothing rechecks them: both signals at 1.5 s leave the session
        // open until another mark call after 2 s or the timeout.
        if (elapsed < 2000L) {
            return; // ready signals within 2s of the session start don't end it
        }
        finishSessionLocked(now, "ready_signals");
    }

    /**
     * Callers must hold the lock; once inactive, further calls do nothing, so the sink gets one
     * finish per session.
     */
    private void finishSessionLocked(long endEpochMs, String reason) {
        if (!active) {
            return;
        }
        active = false;
        lastFinishReason = reason;
        lastFinishEpochMs = endEpochMs;
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
        sink.onSpawnFinish(sessionId, startEpochMs, endEpochMs, reason);
    }
}
