/*
 * Stores the three user-editable titles: the chat screen's title, the drawer's title and the
 * drawer's note. A blank stored value reads as the default, so saving an empty field restores it.
 * init keeps the application context; before it the getters return the defaults.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences

/** 主界面标题、侧栏标题与侧栏备注。 */
object TitleConfig {
    private const val PREFS = "title_config"
    private const val DEFAULT_TITLE = "Nyral"

    @Volatile
    private var app: Context? = null

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun get(key: String, def: String): String = prefs()?.getString(key, null)?.takeIf { it.isNotBlank() } ?: def

    private fun set(key: String, v: String) {
        prefs()?.edit()?.putString(key, v.trim())?.apply()
    }

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    fun mainTitle(): String = get("main_title", DEFAULT_TITLE)
    fun setMainTitle(v: String) = set("main_title", v)

    fun drawerTitle(): String = get("drawer_title", DEFAULT_TITLE)
    fun setDrawerTitle(v: String) = set("drawer_title", v)

    /** 侧栏备注，默认空(不显示)。 */
    fun drawerNote(): String = get("drawer_note", "")
    fun setDrawerNote(v: String) = set("drawer_note", v)
}
