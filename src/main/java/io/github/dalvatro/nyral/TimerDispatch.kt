/*
 * Decides whether an alarm heartbeat may deliver a task by running ordered checks and refusing at
 * the first failure. Manual runs stop after the existence and enabled checks; other runs must then
 * claim the due slot, so repeated heartbeats for one slot are refused.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log

/**
 * alarm 心跳触发的到点判定——纯判据, 输出"允不允许投递".
 *
 * 判据序(全过才允许): 过期(取不到) / 停用 / 早投递(未到 5s 栅栏) / slot 重复认领.
 * [manual] 跳过早投递拦截与 slot 认领, 启用/存在性仍照常校验.
 */
object TimerDispatch {
    private const val TAG = "TimerDispatch"

    /**
     * 判定本次心跳是否允许投递 taskId 对应任务:
     *  1. 任务取不到 → 拒
     *  2. 任务已停用 → 拒
     *  3. 非补跑入口且早投递(未到 5s 栅栏)→ 拒, 交由重排
     *  4. 用 [TimerScheduler.latestDueSlot] 取本次应触发的槽位, [TimerTaskDb.tryClaimSlot] 认领;
     *     已被认领时仅补跑入口([catchUp]=true)在距 slot 超过 [ZOMBIE_GRACE_MS]、
     *     且无终态台账时判定僵尸认领, 经 reclaimSlot 重认领放行, 其余一律拒.
     */
    fun admit(context: Context, taskId: Long, catchUp: Boolean, manual: Boolean = false): Boolean {
        val db = TimerTaskDb(context)
        // A read exception is logged and treated like a missing task, so the delivery is dropped
        // instead of thrown.
        val task = try { db.get(taskId) } catch (e: Exception) {
            Log.e(TAG, "读取任务 $taskId 失败: ${e.message}"); null
        } ?: return run {
            Log.w(TAG, "任务 $taskId 不存在, 丢弃投递"); false
        }
        if (!task.enabled) { Log.i(TAG, "任务 $taskId 已停用, 丢弃投递"); return false }
        // 手动立即执行: 跳过早投递拦截与 slot 认领互斥.
        if (manual) {
            Log.i(TAG, "任务 $taskId 手动执行, 跳过早投递栅栏与 slot 占位")
            return true
        }
        val now = System.currentTimeMillis()
        // Only non-catch-up heartbeats are gated here; returning false leaves rescheduling to the
        // caller.
        if (!catchUp && TimerScheduler.isEarlyDelivery(task.cronDesc, now)) {
            Log.i(TAG, "任务 $taskId 提前投递(${task.cronDesc} 未到 5s 栅栏), 丢弃交重排")
            return false
        }
        val slot = TimerScheduler.latestDueSlot(task.cronDesc, now)
        // A non-positive slot means the cron description could not be resolved, so nothing is
        // claimed.
        if (slot <= 0L) { Log.e(TAG, "任务 $taskId 表达式无法解析: ${task.cronDesc}"); return false }
        if (!db.tryClaimSlot(taskId, slot)) {
            // 僵尸认领兜底: 仅补跑入口, 超过宽限期, 无终态台账且重认领成功时放行.
            if (!catchUp || now - slot <= ZOMBIE_GRACE_MS || TimerRunsDbKt.hasFinishedRun(db, taskId, slot) || !TimerRunsDbKt.reclaimSlot(db, taskId, slot)) {
                Log.i(TAG, "任务 $taskId slot=${TimerScheduler.fmtSlot(slot)} 已被认领, 丢弃重复投递"); return false
            }
            Log.w(TAG, "任务 $taskId slot=${TimerScheduler.fmtSlot(slot)} 已认领但无终态台账, 判定僵尸认领, 补跑重新接管")
        }
        Log.i(TAG, "任务 $taskId 占位成功 slot=${TimerScheduler.fmtSlot(slot)} catchUp=$catchUp"); return true
    }

    /** 僵尸认领宽限: slot 起算的毫秒数, 超过此值仍无终态台账即判僵尸. */
    const val ZOMBIE_GRACE_MS = 600_000L  /* 10分钟 */
}
