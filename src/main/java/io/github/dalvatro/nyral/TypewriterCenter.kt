/*
 * The system animation speed as the chat's animations see it. initFromSystem reads the animator
 * duration scale from the global settings (1 = normal, larger = slower, 0 = animations off);
 * slowMul gives that factor for scaling durations and sysAnimationsEnabled tells whether
 * animations run at all. The slow ball calls initFromSystem again after it changes the scale.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.provider.Settings

object TypewriterCenter {
    @Volatile private var scale = 1f

    fun initFromSystem(ctx: Context) {
        scale = try {
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: Exception) {
            1f
        }.coerceAtLeast(0f)
    }

    /** 时长倍率：系统动画缩放，0 表示关闭动画。 */
    fun slowMul(): Float = scale

    fun sysAnimationsEnabled(): Boolean = scale > 0f
}
