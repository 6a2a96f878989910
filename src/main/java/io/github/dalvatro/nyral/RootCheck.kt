/*
 * Remembers whether the device has a working root (`su`), so screens that list permissions can
 * show the root entry without running the probe on the UI thread. The probe itself is
 * ScriptEngine's; check runs it (off the UI thread) and cachedRooted reads the stored answer.
 */
package io.github.dalvatro.nyral

object RootCheck {
    @Volatile private var rooted: Boolean? = null

    /** 上次探测的结果；尚未探测时为 null。 */
    fun cachedRooted(): Boolean? = rooted

    /** 探测 Root 并缓存（可能阻塞数秒，勿在主线程调用）。 */
    fun check(): Boolean = ScriptEngine.isRootAvailable().also { rooted = it }
}
