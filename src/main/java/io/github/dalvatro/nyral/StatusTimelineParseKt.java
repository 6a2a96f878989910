/*
 * Turns stored JSON strings into a list of StatusEvent values, and never lets a parse error
 * escape. statusEventsOf first reads the timeline array through parseTimeline and keeps only think
 * and tool entries. If that yields nothing, it rebuilds events from the separate thinking text and
 * from the tools array read by parseTools. Both parsers follow the same rules: blank or malformed
 * JSON gives an empty list, elements that are not objects are skipped, and missing keys become
 * empty strings.
 */
package io.github.dalvatro.nyral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Triple;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the stored timeline, thinking and tools strings into status events. */
public final class StatusTimelineParseKt {

    /** Each entry holds type, text, name, arg, result and ms, in that order. */
    public static final List<String[]> parseTimeline(String json) {
        // A blank input returns an empty list at once instead of being handed to the JSON parser.
        if (StringsKt.isBlank(json)) return (List) EmptyList.INSTANCE;
        try {
            JSONArray arr = new JSONArray(json);
            Iterable indices = RangesKt.until(0, arr.length());
            List<String[]> list = new ArrayList<>();

            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                // optJSONObject gives null for an element that is not an object, such as a number
                // or a nested array. That element is dropped, so the result can be shorter than
                // the array.
                JSONObject o = arr.optJSONObject(index);
                String[] item = null;
                if (o != null) {
                    String[] strArr = new String[6];

                    strArr[0] = o.optString("type", "");
                    strArr[1] = o.optString("text", "");
                    strArr[2] = o.optString("name", "");
                    strArr[3] = o.optString("arg", "");
                    strArr[4] = o.optString("result", "");
                    // A missing ms becomes the text "0", so the numeric parse in statusEventsOf
                    // yields 0. Every item has exactly six slots, read by index 0 to 5.
                    strArr[5] = o.optString("ms", "0");

                    item = strArr;
                }
                if (item != null) list.add(item);
            }
            return list;
        } catch (Exception ignored) {
            return (List) EmptyList.INSTANCE;
        }
    }

    /** Each entry holds name, arg and result. */
    public static final List<Triple<String, String, String>> parseTools(String json) {
        if (StringsKt.isBlank(json)) return (List) EmptyList.INSTANCE;
        try {
            JSONArray arr = new JSONArray(json);
            Iterable indices = RangesKt.until(0, arr.length());
            List<Triple<String, String, String>> list = new ArrayList<>();

            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                JSONObject o = arr.optJSONObject(index);
                Triple<String, String, String> call;
                if (o == null) {
                    call = null;
                } else {
                    String name = o.optString("name", "");
                    String arg = o.optString("arg", "");
                    call = new Triple<>(name, arg, o.optString("result", ""));
                }
                if (call != null) list.add(call);
            }
            return list;
        } catch (Exception ignored) {
            return (List) EmptyList.INSTANCE;
        }
    }

    public static final List<StatusEvent> statusEventsOf(String timelineJson, String thinking, String toolsJson) {
        List<String[]> timeline = parseTimeline(timelineJson);
        List<StatusEvent> out = new ArrayList<>();

        for (String[] fields : timeline) {
            String typ = fields[0];
            String txt = fields[1];

            String nm = fields[2];
            String arg = fields[3];

            String rs = fields[4];
            // A non-numeric ms such as "1.5" or "abc" gives null from toLongOrNull and so a
            // duration of 0, while "250" gives 250.
            Long parsedMs = StringsKt.toLongOrNull(5 < fields.length ? fields[5] : "0");
            long ms2 = parsedMs != null ? parsedMs.longValue() : 0L;

            // Think entries with blank text are dropped, and entries of any other type are
            // ignored, so neither adds to out.
            if (Intrinsics.areEqual(typ, "think")) {
                if (!StringsKt.isBlank(txt)) {
                    out.add(new StatusEvent("think", txt, "", "", "", 0L, 32, null));
                }
            } else if (Intrinsics.areEqual(typ, "tool")) {
                // Only timeline tool events carry a duration; the fallback path below always uses
                // 0.
                out.add(new StatusEvent("tool", "", nm, arg, rs, ms2));
            }
        }
        // Nothing usable in the timeline: fall back to the separate thinking and tools fields.
        if (out.isEmpty()) {
            if (!StringsKt.isBlank(thinking)) {
                out.add(new StatusEvent("think", thinking, "", "", "", 0L, 32, null));
            }
            for (Triple<String, String, String> t : parseTools(toolsJson)) {
                out.add(new StatusEvent("tool", "", t.getFirst(), t.getSecond(), t.getThird(), 0L, 32, null));
            }
        }
        return out;
    }

}
