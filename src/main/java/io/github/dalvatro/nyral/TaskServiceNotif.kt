/*
 * Helpers of TaskService and its timer runs, called static-style with the service or a context
 * first: the two notification channels (task_running for the ongoing stage notification,
 * task_alert for results and skips), foreground promotion with the dataSync type, teardown, the
 * foreground-time-limit stop, writing a run into its bound chat session, and the done, failed and
 * skipped notifications. A tap on a result notification opens the task's detail screen.
 */
package io.github.dalvatro.nyral

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

private const val TAG = "TaskService"

/** 建 task_running (低打扰, 前台常驻) 与 task_alert (结果提醒) 两个通知渠道。 */
internal fun createChannel(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(TaskService.CHANNEL_ID,
        ctx.getString(R.string.ts_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
        description = ctx.getString(R.string.ts_channel_desc)
    })
    nm.createNotificationChannel(NotificationChannel(TaskService.CHANNEL_ALERT_ID,
        ctx.getString(R.string.timer_title), NotificationManager.IMPORTANCE_DEFAULT))
}

/** 以当前阶段文案 (缺省 lastStage / ts_content) 进入前台, 类型 dataSync; 失败只记日志。 */
internal fun startForegroundCompat(svc: TaskService, stage: String? = null) {
    val text = stage ?: TaskService.lastStage ?: svc.getString(R.string.ts_content)
    try {
        val n = TaskService.buildNotification(svc, text).setGroup(ServiceNotifGroup.GROUP_KEY).build()
        if (Build.VERSION.SDK_INT >= 29) {
            svc.startForeground(TaskService.NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            svc.startForeground(TaskService.NOTIF_ID, n)
        }
    } catch (e: Exception) {
        Log.e(TAG, "startForeground 失败: ${e.message}")
        TimerTrace.INSTANCE.write(svc, "startForeground 失败: $e")
    }
}

/** onDestroy 收尾: 清实例与状态, 撤前台通知, 与 onCreate 的 register 配对 unregister。 */
internal fun destroyAll(svc: TaskService) {
    if (TaskService.instance === svc) TaskService.instance = null
    // A start already sent for the next instance keeps its STARTING state.
    if (TaskService.state != TaskService.Companion.State.STARTING) TaskService.state = TaskService.Companion.State.IDLE
    try { svc.stopForeground(Service.STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
    try {
        (svc.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(TaskService.NOTIF_ID)
    } catch (_: Exception) {}
    ServiceNotifGroup.unregister(svc)
}

/** 前台服务类型到达时限 (API 35+): 撤前台并立即自停, 否则系统会判 ANR。 */
internal fun handleFgsTimeout(svc: TaskService, startId: Int) {
    Log.w(TAG, "前台服务时限已到, 自停(startId=$startId)")
    TimerTrace.INSTANCE.write(svc, "onTimeout startId=$startId, 自停")
    TaskService.state = TaskService.Companion.State.IDLE
    TaskService.stoppingAt = 0L
    try { svc.stopForeground(Service.STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
    svc.stopSelf()
}

/** 把本次执行的提示词与结果追加进任务绑定的会话; 失败只记日志。 */
internal fun writeToSession(svc: TaskService, sessionId: Long, t: TimerTaskDb.Task, prompt: String, reply: String) {
    try {
        val now = System.currentTimeMillis()
        val n = MemoryDb(svc).appendSessionMsgs(sessionId, listOf(
            MemoryDb.SessionMsg("user", prompt, ts = now),
            MemoryDb.SessionMsg("assistant", reply, ts = now)))
        TimerTrace.INSTANCE.write(svc, "写入会话 task=${t.id} sessionId=$sessionId rows=$n")
    } catch (e: Exception) {
        Log.e(TAG, "写入会话失败 task=${t.id}: ${e.message}")
    }
}

private fun postAlert(ctx: Context, id: Int, title: String, text: String, taskId: Long) {
    try {
        val b = NotificationCompat.Builder(ctx, TaskService.CHANNEL_ALERT_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        if (taskId > 0) {
            val open = Intent(ctx, TimerTaskDetailActivity::class.java).putExtra("task_id", taskId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            b.setContentIntent(PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, b.build())
    } catch (e: Exception) {
        // Covers a missing POST_NOTIFICATIONS grant on API 33+.
        Log.w(TAG, "通知发送失败: ${e.message}")
    }
}

/** 定时任务未执行提醒 (1007)。 */
internal fun notifyTimerSkipped(ctx: Context, msg: String) {
    createChannel(ctx)
    postAlert(ctx, TaskService.NOTIF_SKIP_ID, ctx.getString(R.string.timer_title), msg, 0L)
}

private fun runTitle(ctx: Context, t: TimerTaskDb.Task, catchUp: Boolean): String =
    if (catchUp) "${t.name} · ${ctx.getString(R.string.timer_catchup)}" else t.name

/** 执行完成通知 (1005): 标题为任务名, 正文为结果摘要。 */
internal fun notifyTaskDone(svc: TaskService, ctx: Context, t: TimerTaskDb.Task, reply: String, catchUp: Boolean, manual: Boolean) {
    postAlert(ctx, TaskService.NOTIF_DONE_ID, runTitle(ctx, t, catchUp),
        "${ctx.getString(R.string.result_ok)} · ${reply.trim().take(500)}", t.id)
}

/** 执行失败通知 (1006)。 */
internal fun notifyTaskFailed(svc: TaskService, ctx: Context, t: TimerTaskDb.Task, msg: String, catchUp: Boolean) {
    postAlert(ctx, TaskService.NOTIF_FAIL_ID, runTitle(ctx, t, catchUp),
        "${ctx.getString(R.string.result_fail)} · $msg", t.id)
}
