/*
 * Cancels LocalEngine work: both stop functions record a reason, raise the shared cancel flag and
 * cancel in-flight calls, then end child processes through ProcGuard, either asynchronously or at
 * once; sleepCancellable polls that same flag.
 */
package io.github.dalvatro.nyral

// ═══════════════ 终止 ═══════════════
/** 取消当前/所有在飞请求, 并异步结束子进程。 */
fun LocalEngine.requestCancel(reason: LocalEngine.CancelReason = LocalEngine.CancelReason.USER_STOP) {
    cancelReason = reason
    cancelRequested = true
    activeCall?.let { runCatching { it.cancel() } }
    // Iterates a copy of the list, so calls added or removed meanwhile don't disturb the loop, and
    // runCatching keeps one failing cancel from skipping the rest.
    activeCalls.toList().forEach { c -> runCatching { c.cancel() } }
    ProcGuard.killAllAsync() // 异步杀进程
}
/** 停止: 取消所有在飞请求 + 立刻杀进程。 */
fun LocalEngine.requestCancelHard(reason: LocalEngine.CancelReason = LocalEngine.CancelReason.USER_STOP) {
    cancelReason = reason
    cancelRequested = true
    activeCall?.let { runCatching { it.cancel() } }
    activeCalls.toList().forEach { c -> runCatching { c.cancel() } }
    ProcGuard.killAllNow()
}

/** 可取消的 sleep: 每 100ms 检查一次取消标记, 已取消或线程被中断时立刻返回 */
fun LocalEngine.sleepCancellable(millis: Long) {
    // Example: millis=250 checks the flag about three times before returning, while millis≤0
    // returns without sleeping.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        if (cancelRequested) return
        try {
            Thread.sleep(100)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return
        }
    }
}
