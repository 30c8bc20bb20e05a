/*
 * Fixed-capacity ring buffer holding the most recent breadcrumbs, oldest first. start indexes the
 * oldest entry and size counts filled slots; once the buffer is full, each add overwrites the
 * oldest entry and advances start. Every method synchronizes on the instance, so snapshots see a
 * consistent state.
 */
package com.priveto.wu.client.errorgenius;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BreadcrumbBuffer {

    private final Breadcrumb[] ring;
    private int start = 0;
    private int size = 0;

    public BreadcrumbBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.ring = new Breadcrumb[capacity];
    }

    public synchronized void add(Breadcrumb breadcrumb) {
        if (breadcrumb == null) {
            return;
        }

        // With capacity 3, adding A, B, C, D leaves ring [D, B, C] with start 1, so a snapshot
        // reads B, C, D.
        if (size < ring.length) {
            ring[(start + size) % ring.length] = breadcrumb;
            size++;
            return;
        }

        ring[start] = breadcrumb;
        start = (start + 1) % ring.length;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized int capacity() {
        return ring.length;
    }

    /**
     * The result is a new list ordered oldest to newest; the empty case returns the shared
     * immutable empty list.
     */
    public synchronized List<Breadcrumb> snapshot() {
        if (size == 0) {
            return Collections.emptyList();
        }

        final List<Breadcrumb> out = new ArrayList<Breadcrumb>(size);
        for (int i = 0; i < size; i++) {
            out.add(ring[(start + i) % ring.length]);
        }
        return out;
    }

    public synchronized List<Breadcrumb> snapshotTail(int maxEntries) {
        if (size == 0 || maxEntries <= 0) {
            return Collections.emptyList();
        }

        // Skips the oldest size - tail entries: size 3 and maxEntries 2 give startIdx 1, returning
        // the two newest in order.
        final int tail = Math.min(size, maxEntries);
        final int startIdx = size - tail;
        final List<Breadcrumb> out = new ArrayList<Breadcrumb>(tail);
        for (int i = 0; i < tail; i++) {
            out.add(ring[(start + startIdx + i) % ring.length]);
        }
        return out;
    }
}
