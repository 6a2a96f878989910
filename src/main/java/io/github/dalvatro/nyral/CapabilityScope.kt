package io.github.dalvatro.nyral

/**
 * Decides which tools may run in the current session.
 *
 * Tools fall into three zones:
 *   • readonly   — web, time, calculation, memory search … allowed in every session
 *   • write      — every other tool, allowed only outside cron sessions
 *   • privileged — `security_set`, denied for every session
 */
object CapabilityScope {

    /** Permission zones — higher = more powerful. */
    const val ZONE_READONLY = 0
    const val ZONE_WRITE = 1
    const val ZONE_PRIVILEGED = 2

    /** Kind of session currently running tool calls. */
    @Volatile private var sessionKind: Int = 0

    fun setSessionKind(sessionKind: Int) {
        this.sessionKind = sessionKind
    }

    // Tools that never touch data or the world — allowed in every session.
    private val READONLY_TOOLS = setOf(
        "web", "get_time", "calc", "memory_search",
        "image_view", "audio_read", "attach_read", "pdf_page", "tool_detail",
        "ask_user",
    )

    // Tools that extend permissions — denied on every session.
    private val PRIVILEGED_TOOLS = setOf("security_set")

    /** Resolve a tool's zone; a non-negative `declared` zone takes priority over the built-in lists. */
    fun zoneOf(tool: String, declared: Int = -1): Int = when {
        declared >= 0 -> declared
        tool in PRIVILEGED_TOOLS -> ZONE_PRIVILEGED
        tool in READONLY_TOOLS -> ZONE_READONLY
        else -> ZONE_WRITE
    }

    /** Zone of the current session: session kind 2 is read-only, every other kind may write. */
    fun currentZone(): Int = when {
        sessionKind == 2 -> ZONE_READONLY
        else -> ZONE_WRITE
    }

    /** Whether `tool` may run in the current session. */
    fun allows(tool: String, declared: Int = -1): Boolean {
        val toolZone = zoneOf(tool, declared)
        if (toolZone == ZONE_PRIVILEGED) {
            return false
        }
        return toolZone <= currentZone()
    }

    val isReadOnly: Boolean get() = currentZone() == ZONE_READONLY
}
