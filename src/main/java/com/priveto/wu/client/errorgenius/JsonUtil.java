/*
 * Serializes nested maps, collections, numbers, booleans and other values into compact JSON text
 * with no whitespace. toJson seeds a StringBuilder and hands it to the recursive append, which
 * dispatches on the runtime type of the value. append calls appendString for every map key and for
 * every leaf that is not null, a number or a boolean. Map keys are always stringified, so an
 * Integer key 7 becomes "7".
 */
package com.priveto.wu.client.errorgenius;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Compact JSON with no spaces: CrashBundleWriter.readPriorFingerprintCount looks for the exact
 * text "fingerprint":"<hex>" in the crash index. Maps keep their iteration order, collections
 * become arrays, numbers and booleans stay bare, and any other value is written as its
 * String.valueOf text.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder(128);
        append(out, value);
        return out.toString();
    }

    /**
     * The order of the checks matters: null, then Number/Boolean written bare, then Map, then
     * Collection; anything else falls through to its quoted String.valueOf text, so a List holding
     * null and 3 becomes [null,3].
     */
    private static void append(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            // The first flag puts commas only between entries, so an empty map gives {} and a
            // one-entry map has no comma.
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                appendString(out, String.valueOf(entry.getKey()));
                out.append(':');
                append(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                append(out, item);
            }
            out.append(']');
        } else {
            appendString(out, String.valueOf(value));
        }
    }

    private static void appendString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", Integer.valueOf(c)));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
