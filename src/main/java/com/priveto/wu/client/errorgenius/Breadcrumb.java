/*
 * Immutable record of one event: its time in epoch milliseconds plus a precomputed UTC ISO-8601
 * string, the thread name, a category, a summary and a key-value payload. The constructor fills in
 * defaults for missing values and copies the payload into a read-only map, so later changes to the
 * caller's map don't reach the breadcrumb. toJsonLine serializes every field through JsonUtil in a
 * fixed key order.
 */
package com.priveto.wu.client.errorgenius;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public final class Breadcrumb {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the UTC zone
     * makes the literal 'Z' suffix true, e.g. 0 formats as 1970-01-01T00:00:00.000Z.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf;
        }
    };

    private final long tsEpochMs;
    private final String isoTime;
    private final String thread;
    private final EventTypes category;
    private final String summary;
    private final Map<String, Object> payload;

    public Breadcrumb(long tsEpochMs, String thread, EventTypes category, String summary, Map<String, Object> payload) {
        this.tsEpochMs = tsEpochMs;
        this.isoTime = ISO_DATE_FORMAT.get().format(new Date(tsEpochMs));
        // A null or empty thread name becomes "unknown", and a null summary becomes "", so the
        // getters and JSON never carry null for these.
        this.thread = (thread == null || thread.isEmpty()) ? "unknown" : thread;
        this.category = category;
        this.summary = (summary == null) ? "" : summary;

        // A null payload yields an empty map; LinkedHashMap keeps the source map's iteration order
        // in the output.
        final Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if (payload != null) {
            copy.putAll(payload);
        }
        this.payload = Collections.unmodifiableMap(copy);
    }

    public long getTsEpochMs() {
        return tsEpochMs;
    }

    public String getIsoTime() {
        return isoTime;
    }

    public String getThread() {
        return thread;
    }

    public EventTypes getCategory() {
        return category;
    }

    public String getSummary() {
        return summary;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public String toJsonLine() {
        final Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("tsEpochMs", Long.valueOf(tsEpochMs));
        json.put("isoTime", isoTime);
        json.put("thread", thread);
        // A null category is written as "UNKNOWN" instead of failing on name().
        json.put("category", category == null ? "UNKNOWN" : category.name());
        json.put("summary", summary);
        json.put("payload", payload);
        return JsonUtil.toJson(json);
    }
}
