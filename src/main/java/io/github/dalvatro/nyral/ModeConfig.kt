/*
 * Holds the chat-screen mode switches in one private SharedPreferences file reached through the
 * application context that init keeps: chat mode (narrow bubbles, plain-text answers, its own
 * session list) and action tracking (thinking and tools shown as a timeline). Before init every
 * getter returns its default and the setters do nothing.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences

/** 聊天模式 / 操作追踪开关。 */
object ModeConfig {
    private const val PREFS = "mode_config"
    private const val K_CHAT_MODE = "chat_mode"
    private const val K_ACTION_TRACK = "action_track"

    @Volatile
    private var app: Context? = null

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** 聊天模式(默认关 = 助手模式)。 */
    fun chatMode(): Boolean = prefs()?.getBoolean(K_CHAT_MODE, false) ?: false

    fun setChatMode(on: Boolean) {
        prefs()?.edit()?.putBoolean(K_CHAT_MODE, on)?.apply()
    }

    fun actionTrack(): Boolean = prefs()?.getBoolean(K_ACTION_TRACK, false) ?: false

    fun setActionTrack(on: Boolean) {
        prefs()?.edit()?.putBoolean(K_ACTION_TRACK, on)?.apply()
    }

    /** 会话表 mode 列的取值：助手模式 0，聊天模式 1；两种模式的会话分开列出。 */
    fun modeValue(): Int = if (chatMode()) 1 else 0

    /** 聊天模式下回答一律按纯文本展示(不渲染 Markdown)。 */
    fun chatPlainText(): Boolean = chatMode()

    /**
     * Drops the answer marker the output protocol allows at the start of a reply ("答案:" with an
     * ASCII or full-width colon) and the blanks after it; any other text comes back unchanged.
     */
    fun stripChatProtocolPrefix(s: String): String {
        val t = s.trimStart()
        return if (t.startsWith("答案:") || t.startsWith("答案：")) t.substring(3).trimStart() else s
    }
}
