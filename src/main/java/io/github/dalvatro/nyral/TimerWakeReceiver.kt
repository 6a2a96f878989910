/*
 * Handles alarm broadcasts for timer tasks. It reads task_id, keeps the broadcast alive with
 * goAsync, and passes the work to one background thread. That thread loads the task, drops the
 * wake if the task is missing or disabled, and otherwise hands it to TaskService.startTimerTask.
 * Every path ends with pending.finish().
 */
package io.github.dalvatro.nyral

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 定时任务唤醒接收器。
 *
 * 只做「校验 + 派发」：在后台线程上校验任务仍存在且未停用，
 * 然后交给 [TaskService.startTimerTask]；onReceive 内不做耗时活。
 */
class TimerWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or extra becomes -1, so it is ignored by the check below.
        val id = intent?.getLongExtra("task_id", -1L) ?: -1L
        if (id <= 0) return // 无 task_id 直接忽略
        val pending = goAsync()
        // The application context is captured because it outlives this short-lived receiver.
        val ctx = context.applicationContext
        val startedAt = SystemClock.elapsedRealtime()
        ioExecutor.execute {
            try {
                val task = try {
                    TimerTaskDb(ctx).get(id)
                } catch (e: Exception) {
                    // A read error becomes null, so it is logged as "task not found".
                    Log.e(TAG, "读取任务失败: ${e.message}"); null
                }
                if (task == null) {
                    Log.w(TAG, "任务 $id 不存在, 忽略唤醒"); return@execute
                }
                if (!task.enabled) {
                    Log.i(TAG, "任务 $id 已停用, 忽略唤醒"); return@execute
                }
                // 超出预算仅告警，仍继续派发。
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                if (elapsed > GO_ASYNC_BUDGET_MS) {
                    Log.w(TAG, "唤醒处理耗时 ${elapsed}ms 超出预算, 仍尝试派发")
                }
                Log.i(TAG, "定时岗位唤醒: ${task.name} (id=$id, 校验耗时 ${elapsed}ms)")
                TaskService.startTimerTask(ctx, id)
            } catch (e: Exception) {
                Log.e(TAG, "唤醒派发失败: ${e.message}")
            } finally {
                try {
                    // Runs on every path, including early returns and failures, so the broadcast
                    // is always released; errors from finish are ignored.
                    pending.finish()
                } catch (e: Exception) {
                }
            }
        }
    }

    companion object {
        private const val TAG = "TimerWakeReceiver"
        /**
         * Only compared against the elapsed time for logging; it never stops a dispatch.
         */
        private const val GO_ASYNC_BUDGET_MS = 8_000L

        /** 单线程执行器：串行处理每个唤醒的「读库校验 → 派发」。 */
        private val ioExecutor: ExecutorService =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "timer-wake-io").apply { isDaemon = true; priority = Thread.NORM_PRIORITY }
            }
    }
}
