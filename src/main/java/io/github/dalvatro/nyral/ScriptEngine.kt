/*
 * Tells whether local scripts can run as root: it asks `su` for `id` once, with a short time limit,
 * and remembers the answer for the life of the process.
 */
package io.github.dalvatro.nyral

import java.util.concurrent.TimeUnit

object ScriptEngine {
    @Volatile private var root: Boolean? = null

    /** 本机 su 可用且以 uid=0 运行时为 true; 结果只探测一次。 */
    fun isRootAvailable(): Boolean {
        root?.let { return it }
        val ok = try {
            val p = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
            // su may wait for a grant dialog or a password; 3 s without an answer counts as no root.
            if (!p.waitFor(3, TimeUnit.SECONDS)) { p.destroyForcibly(); false }
            else p.exitValue() == 0 && p.inputStream.bufferedReader().readText().contains("uid=0")
        } catch (_: Exception) {
            false
        }
        root = ok
        return ok
    }
}
