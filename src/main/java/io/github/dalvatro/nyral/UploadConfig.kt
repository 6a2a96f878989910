/*
 * One upload switch: whether a video attachment is always sent to a video-capable model as is,
 * instead of only when it is small. Off by default; before init it reads off and cannot be set.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences

/** 上传设置：视频总是直发。 */
object UploadConfig {
    private const val PREFS = "upload_config"
    private const val K_VIDEO_DIRECT = "video_direct_always"

    @Volatile
    private var app: Context? = null

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    fun videoDirectAlways(): Boolean = prefs()?.getBoolean(K_VIDEO_DIRECT, false) ?: false

    fun setVideoDirectAlways(on: Boolean) {
        prefs()?.edit()?.putBoolean(K_VIDEO_DIRECT, on)?.apply()
    }
}
