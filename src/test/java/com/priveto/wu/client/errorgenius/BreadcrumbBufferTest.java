/*
 * Checks that a BreadcrumbBuffer of capacity 3 fed five breadcrumbs keeps only the newest three,
 * oldest first, and that a null add changes nothing. It also checks that snapshotTail returns at
 * most the stored count, taken from the newest end.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BreadcrumbBufferTest {
    /**
     * Reduces breadcrumbs to their summaries so that order can be compared as one list string.
     */
    private static List<String> summaries(List<Breadcrumb> breadcrumbs) {
        List<String> out = new ArrayList<String>();
        for (Breadcrumb breadcrumb : breadcrumbs) {
            out.add(breadcrumb.getSummary());
        }
        return out;
    }

    @Test
    public void fullRingOverwritesOldestAndTailKeepsNewestOldestFirst() {
        BreadcrumbBuffer buffer = new BreadcrumbBuffer(3);
        for (int i = 1; i <= 5; i++) {
            buffer.add(new Breadcrumb(i, "t", EventTypes.ITEM_ADD, "b" + i, null));
        }
        // A null added to a full ring would show up in the snapshot and break summaries(), so the
        // unchanged size and snapshot show that it is dropped.
        buffer.add(null);

        assertEquals(3, buffer.size());
        assertEquals("[b3, b4, b5]", summaries(buffer.snapshot()).toString());
        assertEquals("[b4, b5]", summaries(buffer.snapshotTail(2)).toString());
        // A tail count above the size returns all three entries, and a count of 0 returns an empty
        // list.
        assertEquals("[b3, b4, b5]", summaries(buffer.snapshotTail(10)).toString());
        assertTrue(buffer.snapshotTail(0).isEmpty());
    }
}
