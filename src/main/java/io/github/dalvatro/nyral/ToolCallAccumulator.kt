/*
 * Reassembles streamed tool calls: onStreamDelta walks each SSE delta's tool_calls array and
 * forwards every entry to onDelta, which keeps one mutable Acc per index in a shared map and
 * concatenates argument fragments in arrival order. drain turns the named slots into Calls sorted
 * by index and empties the map, so it runs once the stream ends; the other accessors read the
 * buffer mid-stream without consuming it.
 */
package io.github.dalvatro.nyral

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tool-call accumulator. Streamed tool calls arrive as indexed fragments —
 * id/name once, then `arguments` as a string split across SSE frames
 * (`{"lo` … `cation":"Asm` … `an"}`). This reassembles them per `index` into whole
 * calls that can be dispatched.
 *
 * Two feeds in: [onDelta] takes raw fragments, and [onStreamDelta] takes a whole
 * SSE `delta` object, which is where the shape actually lives.
 */
class ToolCallAccumulator {

    class Acc {
        var id = ""
        var name = ""
        val args = StringBuilder()
    }

    /**
     * Keyed by the stream's index rather than arrival order, so fragments of different calls may
     * interleave.
     */
    private val map = HashMap<Int, Acc>()

    /**
     * Fold one streamed fragment into its index's accumulator. `id`/`name` arrive
     * once up front; `argsFragment` streams as many fragments as the arguments
     * string crosses SSE lines. A null or empty id or a blank name never overwrites the
     * current one.
     */
    fun onDelta(index: Int, id: String?, name: String?, argsFragment: String?) {
        val a = map.getOrPut(index) { Acc() }
        // A null or empty-string id is skipped, so an earlier id is kept.
        if (!id.isNullOrEmpty()) a.id = id
        if (!name.isNullOrBlank()) a.name = name
        if (!argsFragment.isNullOrEmpty()) a.args.append(argsFragment)
    }

    /**
     * Fold one SSE chunk's `delta` object into the reassembly buffer, and say what
     * it routes to. `arguments` is a STRING fragment — reassembly is a concatenation.
     *
     * [RoutedDelta.hasToolCalls] is true only where `tool_calls` is present and
     * non-null. A null or absent field is not read as a tool call, so
     * `tool_calls: null` is skipped rather than indexed into.
     */
    fun onStreamDelta(delta: JSONObject): RoutedDelta {
        val toolCall = !delta.isNull("tool_calls")
        if (toolCall) {
            // isNull is true for a missing key and for JSON null alike, so the key holds a value
            // here; getJSONArray throws JSONException if it is not an array.
            val arr: JSONArray = delta.getJSONArray("tool_calls")
            for (i in 0 until arr.length()) {
                val tc = arr.getJSONObject(i)
                // With no index field, the entry's position in this chunk's array is used, e.g.
                // the second entry maps to 1.
                val idx = tc.optInt("index", i)
                val fn = tc.optJSONObject("function")
                val frag = fn?.takeIf { !it.isNull("arguments") }?.optString("arguments")
                val id = if (tc.isNull("id")) null else tc.optString("id")
                val name = fn?.takeIf { !it.isNull("name") }?.optString("name")
                onDelta(idx, id, name, frag)
            }
        }
        // Missing or null content yields "", so a pure tool-call chunk reports empty text.
        val content = if (delta.isNull("content")) "" else delta.optString("content")
        return RoutedDelta(toolCall, content)
    }

    /** What a chunk's `delta` routes to. */
    data class RoutedDelta(val hasToolCalls: Boolean, val content: String)

    /**
     * Emit every call that has a name, in index order, and reset. A call with no
     * name is dropped. Arguments are trimmed; an empty arg string becomes `"{}"`.
     * The id is synthesised deterministically when none was given, so two calls
     * to the same tool stay distinct.
     */
    fun drain(): List<Call> {
        val out = ArrayList<Call>(map.size)
        /**
         * Keys are copied and sorted because HashMap iteration order is unspecified; indices 2 and
         * 0 emit as 0, 2.
         */
        for (idx in map.keys.toList().sorted()) {
            val a = map[idx] ?: continue
            val name = a.name.trim()
            if (name.isEmpty()) continue
            val args = a.args.toString().trim().ifEmpty { "{}" }
            // A slot at index 1 named get_weather with no id becomes call_get_weather_1.
            val id = a.id.ifEmpty { "call_${name}_$idx" }
            out.add(Call(idx, id, name, args))
        }
        /**
         * Cleared even when slots were dropped for lacking a name, so their argument text is
         * discarded.
         */
        map.clear()
        return out
    }

    /** A reassembled, dispatchable tool call. [args] is a JSON-object string. */
    data class Call(val index: Int, val id: String, val name: String, val args: String)

    fun clear() = map.clear()
    fun isEmpty() = map.isEmpty()
    fun isNotEmpty() = map.isNotEmpty()
    /**
     * Counts every open slot, including unnamed ones that drain would drop.
     */
    fun size() = map.size

    /** Current name for [index] ("" if unseen). */
    fun nameOf(index: Int): String = map[index]?.name ?: ""

    /** Current arguments buffered for [index] ("" if unseen). */
    fun argsOf(index: Int): String = map[index]?.args?.toString() ?: ""

    /** Total argument characters buffered so far, summed across every open call. */
    fun totalArgBytes(): Int = map.values.sumOf { it.args.length }

    /** The first non-blank name seen, in any slot. "" if none. */
    fun firstNonBlankName(): String = map.values.firstOrNull { it.name.isNotBlank() }?.name ?: ""
}
