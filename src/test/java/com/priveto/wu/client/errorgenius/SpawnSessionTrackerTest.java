/*
 * Drives a SpawnSessionTracker directly with spawnWindowSeconds=5, its own single-thread
 * scheduler, and a sink that records "begin" and "finish" lines. A ready signal ends a session
 * only once both signals have been seen and about two seconds have passed since the begin. A new
 * begin while a session is active finishes the old one with reason restart. A session that never
 * gets both signals ends with timeout once the 5 s window has passed.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;

public class SpawnSessionTrackerTest {
    /**
     * Runs the tracker's scheduled timeout; shut down after each test so no timer outlives it.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /** "begin id" and "finish id reason" lines, in order. */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * JUnit creates a new instance per test, so each test gets a fresh tracker, scheduler and
     * event list.
     */
    private final SpawnSessionTracker tracker = new SpawnSessionTracker(ModHarness.config("spawnWindowSeconds", "5"), scheduler, new SpawnSessionTracker.SessionEventSink() {
                @Override
                public void onSpawnBegin(String sessionId, long startEpochMs, Map<String, Object> payload) {
                    events.add("begin " + sessionId);
                }

                @Override
                public void onSpawnFinish(String sessionId, long startEpochMs, long endEpochMs, String reason) {
                    events.add("finish " + sessionId + " " + reason);
                }
            });

    @After
    public void stop() {
        scheduler.shutdownNow();
    }

    @Test
    public void readySignalsWithinTwoSecondsEndNothingButALaterSignalDoes() throws Exception {
        tracker.beginSession(null);
        tracker.markLocalPlayerReady();
        tracker.markHudReady();
        assertTrue(tracker.isActive());

        // 2050 ms is just past two seconds, so this second HUD signal ends the session.
        Thread.sleep(2050);
        tracker.markHudReady();
        assertFalse(tracker.isActive());
        String id = tracker.snapshot().sessionId;
        // Index 1 is the finish after the begin, and snapshot still returns the ended session's
        // id.
        assertEquals("finish " + id + " ready_signals", events.get(1));
    }

    @Test
    public void newLoginRestartsTheSession() {
        tracker.beginSession(null);
        String first = tracker.snapshot().sessionId;
        tracker.beginSession(null);
        String second = tracker.snapshot().sessionId;

        assertNotEquals(first, second);
        // A second session of this tracker ends in -2.
        assertTrue(second.matches("spawn-\\d+-2"));
        assertEquals("[begin " + first + ", finish " + first + " restart, begin " + second + "]", events.toString());
        assertTrue(tracker.isActive());
    }

    @Test
    public void sessionTimesOutAfterTheSpawnWindow() throws Exception {
        tracker.beginSession(null);
        tracker.markLocalPlayerReady();
        // 4800 ms is inside the 5 s window, so the session is still active; after another 500 ms
        // (5300 total) it has timed out.
        Thread.sleep(4800);
        assertTrue(tracker.isActive());

        Thread.sleep(500);
        assertFalse(tracker.isActive());
        // After the session ends, snapshot keeps the reason it finished.
        assertEquals("timeout", tracker.snapshot().lastFinishReason);
    }
}
