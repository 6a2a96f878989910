/*
 * What the debug server reports about the latest model request: provider and model, when it
 * started, time to first visible text, characters so far, tools sent, usage, how it ended and the
 * last note. LocalEngine's streaming round writes it; snapshot reads it as JSON.
 */
package io.github.dalvatro.nyral

import org.json.JSONObject

/**
 * Holds the diagnostics of the most recent model request as separate volatile fields, written by
 * the streaming round and read by snapshot. A round calls begin first, which clears the
 * per-request timings, counters and usage. progress, usage and note may then be called any number
 * of times, and end records the final state and the finish time. snapshot turns the stored
 * timestamps into relative durations, using -1 for those not yet reached, and adds LocalEngine's
 * live busy and cancel flags.
 */
object ChatProbe {
    /**
     * Reads "idle" until the first begin, "streaming" after begin, and whatever string end passed
     * after that.
     */
    @Volatile private var state = "idle"
    @Volatile private var provider = ""
    @Volatile private var model = ""
    @Volatile private var taskId = 0L
    @Volatile private var toolsSent = 0
    @Volatile private var startedAt = 0L
    @Volatile private var firstContentAt = 0L
    @Volatile private var lastProgressAt = 0L
    @Volatile private var chars = 0
    @Volatile private var toolCalls = 0
    @Volatile private var endedAt = 0L
    @Volatile private var promptTokens = 0L
    @Volatile private var completionTokens = 0L
    @Volatile private var rounds = 0L
    /**
     * begin does not clear this, so a note from an earlier round stays visible until note is
     * called again.
     */
    @Volatile private var lastNote = ""

    fun begin(provider: String, model: String, taskId: Long, toolsSent: Int) {
        this.provider = provider; this.model = model; this.taskId = taskId; this.toolsSent = toolsSent
        // lastProgressAt starts at startedAt, so idle_ms counts from the request start until the
        // first text arrives.
        startedAt = System.currentTimeMillis(); firstContentAt = 0L; lastProgressAt = startedAt
        chars = 0; toolCalls = 0; endedAt = 0L; promptTokens = 0L; completionTokens = 0L
        // Counts begin calls since the process started and is never reset.
        rounds++
        state = "streaming"
    }

    fun progress(chars: Int) {
        val now = System.currentTimeMillis()
        // Only the first progress after begin sets this, because begin resets it to 0.
        if (firstContentAt == 0L) firstContentAt = now
        lastProgressAt = now
        // The caller passes a running total, so the old value is replaced, not added to.
        this.chars = chars
    }

    fun usage(prompt: Long, completion: Long) {
        promptTokens = prompt; completionTokens = completion
    }

    fun note(text: String) {
        lastNote = text
    }

    fun end(state: String, toolCalls: Int = 0) {
        this.state = state; this.toolCalls = toolCalls
        endedAt = System.currentTimeMillis()
    }

    fun snapshot(): JSONObject {
        val now = System.currentTimeMillis()
        // Example: begin at t=1000, first text at 1350, last progress at 1800, now 2500 and no end
        // yet gives first_content_ms 350, idle_ms 700 and duration_ms -1; once end runs at 3000,
        // idle_ms becomes 0 and duration_ms 2000.
        return JSONObject()
            .put("state", state)
            .put("provider", provider)
            .put("model", model)
            .put("task_id", taskId)
            .put("rounds", rounds)
            .put("tools_sent", toolsSent)
            .put("started_ago_ms", if (startedAt > 0) now - startedAt else -1)
            .put("first_content_ms", if (firstContentAt > 0) firstContentAt - startedAt else -1)
            .put("idle_ms", if (startedAt > 0 && endedAt == 0L) now - lastProgressAt else 0)
            .put("duration_ms", if (endedAt > 0) endedAt - startedAt else -1)
            .put("chars", chars)
            .put("tool_calls", toolCalls)
            .put("prompt_tokens", promptTokens)
            .put("completion_tokens", completionTokens)
            .put("busy", LocalEngine.activeCall != null)
            .put("cancel_requested", LocalEngine.cancelRequested)
            .put("cancel_reason", LocalEngine.cancelReason.name)
            .put("note", lastNote)
    }
}
