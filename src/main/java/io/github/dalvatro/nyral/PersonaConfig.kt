/*
 * Reads the assistant's persona that the system prompt starts with: its name and a free-text
 * persona. A blank stored name reads as the default name; the persona defaults to empty, which
 * makes the prompt fall back to a generic assistant instruction.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences

/** AI 人设：名字与人设描述。 */
object PersonaConfig {
    private const val PREFS = "persona_config"
    private const val DEFAULT_NAME = "Nyral"

    @Volatile
    private var app: Context? = null

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    fun aiName(): String = prefs()?.getString("ai_name", null)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_NAME

    fun aiPersona(): String = prefs()?.getString("ai_persona", null)?.trim() ?: ""

    /** Written by the personality screen; a blank name reads back as the default. */
    fun save(name: String, persona: String) {
        prefs()?.edit()?.putString("ai_name", name.trim())?.putString("ai_persona", persona.trim())?.apply()
    }
}
