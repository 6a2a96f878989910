/*
 * Runs one timer task in the background service. It loads the task, reuses or creates its bound
 * chat session, builds a prompt with the current time and delivery labels, and passes it to
 * LocalEngine.chat on a new thread. Completion, error and a 30-minute timeout race to close the
 * run. TimerRunTerminalGate lets only the first of them record last_run and the run result, write
 * the session, audit, notify and stop the service. The run record begins before the engine call,
 * and every closing path finishes it with the same runId, slot and start time.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import io.github.dalvatro.nyral.MemoryDbDiagKt.sessionExists
import io.github.dalvatro.nyral.TimerRunsDbKt.beginRun
import io.github.dalvatro.nyral.TimerRunsDbKt.finishRun

/**
 * 运行一次定时岗位 — 复用 LocalEngine.chat。
 * 因 chat 是异步, 完成回调里写 last_run + session, 用户下次打开 Nyral 就能在会话里看到。
 *
 * [catchUp]=true 表示本次是对错过的定时触发的补跑, 用于提示词标注与运行记录;
 * [manual]=true 表示用户在 App 内手动「立即执行」。
 */
internal fun TaskService.runTimerTask(taskId: Long, catchUp: Boolean = false, manual: Boolean = false) {
    val ctx: Context = this
    TimerTrace.INSTANCE.write(this, "runTimerTask 进入 task=$taskId catchUp=$catchUp manual=$manual")
    val db = TimerTaskDb(ctx)
    val now = System.currentTimeMillis()
    // 定时执行关联到 task.sessionId 指向的同一个会话里; 没绑定过(或会话已不存在)才新建并绑定, 之后所有 run 都追加进去。
    // 快照槽位与触发时刻, begin/finish 均记入运行记录。
    val t = db.get(taskId) ?: run {
        // A missing or disabled task stops the service before any run record is begun.
        TaskService.stop(this)
        return
    }
    if (!t.enabled) {
        TaskService.stop(this)
        return
    }
    // A manual run records the current time as its slot. Scheduled and catch-up runs record the
    // task's lastSlotTs.
    val snapshotSlotTs = if (manual) now else t.lastSlotTs

    val runId = beginRun(db, taskId, snapshotSlotTs, now, catchUp)
    TimerTrace.INSTANCE.write(this, "beginRun runId=$runId slot=$snapshotSlotTs sessionId=${t.sessionId}")
    var sessionId: Long = t.sessionId
    if (sessionId > 0L) {
        val mdb = MemoryDb(ctx)
        // A stored id whose session is gone is reset to 0, so the next block creates a replacement
        // and rebinds it.
        if (!sessionExists(mdb, sessionId)) {
            TimerTrace.INSTANCE.write(this, "绑定会话已不存在 sessionId=$sessionId, 重建")
            sessionId = 0L
        }
    }
    if (sessionId <= 0L) {
        sessionId = MemoryDb(ctx).saveSession(t.name, emptyList(), t.mode, 1)
        db.bindSession(taskId, sessionId)
        TimerTrace.INSTANCE.write(this, "新建/重建会话 sessionId=$sessionId")
    }
    // 任务允许的工具: 逗号分隔, 规范化后去掉空项
    val allowSet = t.allowTools.split(',').mapNotNull {
        val k = SecurityConfig.normalizeAllowKey(it)
        if (k.isNotEmpty()) k else null
    }.toSet()
    // This reads the clock again with the default locale and time zone, so it can differ slightly
    // from now.
    val timeStr = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        .format(java.util.Date())
    val manualLabel = if (manual) {
        "[投递类型]\n手动执行 —— 用户在 App 内点「立即执行」触发, 不是定时调度, 摘要开头请标注[手动]\n\n"
    } else ""
    val catchUpLabel = if (catchUp) {
        "[投递类型]\n补跑 —— 该任务上一次定时触发因设备关机/进程被杀等原因被错过, 本次是对那一次的补执行, 请照常执行并在摘要开头标注[补跑]\n\n"
    } else ""
    // If both manual and catchUp are true, both labels appear, manual first. If neither is true,
    // the prompt starts with the time and then the task block.
    val prompt = buildString {
        append("[当前时间]\n").append(timeStr).append("\n\n").append(manualLabel).append(catchUpLabel)
        append("[定时岗位任务]\n任务名: ").append(t.name).append("\n目标: ").append(t.goal)
        append("\n请作为 Nyral 后台静默执行该定时任务, 完成后输出简洁结果摘要, 不需要请示确认。")
    }
    // The log tag prefers manual over catch-up when both flags are set.
    val tag = if (manual) " (手动)" else if (catchUp) " (补跑)" else ""
    Log.i("TimerTask", "定时岗位执行开始: ${t.name}$tag")

    // Any exception from the sweep is logged and swallowed, so the rest of the closing steps still
    // run.
    fun reconcileAfterRun() {
        try {
            TimerReconciler.INSTANCE.sweepAsync(this, "after_run")
        } catch (e: Exception) {
            Log.w("TimerTask", "收尾对账失败: ${e.message}")
        }
    }

    // 定时任务全程后台, 硬超时: 30 分钟未返回视为失败, 请求取消引擎并强制停止前台服务。
    // 三方收口(完成/失败/超时)由 TimerRunTerminalGate 保证只跑一次。
    val gate = TimerRunTerminalGate()
    // 30 × 60 × 1000 = 1,800,000 ms.
    val timeoutMs = 30L * 60L * 1000L
    val timeoutRunnable = Runnable {
        // If onDone or onError already claimed the gate, the timeout does nothing.
        if (!gate.tryFinish()) return@Runnable
        try {
            LocalEngine.requestCancel(LocalEngine.CancelReason.STALL_TIMEOUT)
        } catch (e: Throwable) {
            Log.w("TimerTask", "超时取消引擎失败: ${e.message}")
        }
        Log.w("TimerTask", "定时岗位执行超时(30min), 强制停止前台服务: ${t.name}")
        try {
            db.setLastRun(taskId, System.currentTimeMillis(), "失败: 超时(30min)未返回")
            finishRun(db, runId, taskId, snapshotSlotTs, now, false, catchUp, "失败: 超时(30min)未返回")
            reconcileAfterRun()
        } catch (e: Exception) { /* best-effort */ }
        try {
            SecurityConfig.audit(ctx, "timer_task_timeout",
                "${t.name} 超过 30 分钟未返回, 已强制停止前台服务", "timer_task", "timer_task")
        } catch (e: Exception) { /* best-effort */ }
        // The service is stopped even when the bookkeeping or audit above failed.
        TaskService.stop(ctx)
    }
    // onDone and onError remove this runnable after they win the gate.
    TaskService.mainHandler.postDelayed(timeoutRunnable, timeoutMs)
    val cb = object : LocalEngine.Callback {
        override fun onTool(name: String, arg: String) {}

        override fun onThinkingStart() {}
        override fun onThinkingDelta(text: String) {}
        override fun onThinkingEnd() {}
        // 定时/后台任务不推送增量, 只在 onDone 收口最终结果。
        override fun onDelta(text: String) {}
        override fun onDone(reply: String) {
            // A reply arriving after the timeout fired is dropped entirely, including the session
            // write and notification.
            if (!gate.tryFinish()) return
            TaskService.mainHandler.removeCallbacks(timeoutRunnable)
            TimerTrace.INSTANCE.write(this@runTimerTask, "onDone task=$taskId len=${reply.length}")
            // A blank reply is closed as a failure, with the same bookkeeping as onError plus a
            // hint in the session.
            if (reply.isBlank()) {
                val err = "失败: 上游超时未返回内容"
                db.setLastRun(taskId, System.currentTimeMillis(), err)
                finishRun(db, runId, taskId, snapshotSlotTs, now, false, catchUp, err)
                reconcileAfterRun()
                writeToSession(
                    this@runTimerTask, sessionId, t, prompt,
                    "执行失败: 上游超时未返回内容(设备休眠期间网络受限或上游无响应)。可在定时任务里点「立即执行」补跑一次。"
                )
                SecurityConfig.audit(ctx, "timer_task_run",
                    "${t.name} -> 失败: 空回复(上游超时未返回内容)", "alarm", "timer_task")
                Log.w("TimerTask", "定时岗位空回复按失败收口: ${t.name}")
                io.github.dalvatro.nyral.notifyTaskFailed(this@runTimerTask, ctx, t, "上游超时未返回内容", catchUp)
            } else {
                // Result text is truncated per sink: 500 chars for last_run, 300 for the run
                // record, 120 for the audit.
                db.setLastRun(taskId, System.currentTimeMillis(), reply.take(500))
                finishRun(db, runId, taskId, snapshotSlotTs, now, true, catchUp, reply.take(300))
                reconcileAfterRun()
                writeToSession(this@runTimerTask, sessionId, t, prompt, reply)
                SecurityConfig.audit(ctx, "timer_task_run",
                    "${t.name} -> ${reply.take(120)}", "alarm", "timer_task")
                Log.i("TimerTask", "定时岗位执行完成: ${t.name}")
                // 推送完成通知。
                io.github.dalvatro.nyral.notifyTaskDone(this@runTimerTask, ctx, t, reply, catchUp, manual)
            }
            // 收尾后再扫一遍有无待补跑的定时任务。
            TimerRecovery.sweepCatchUpAsync(ctx, "定时任务收尾")
            // The service stops only after the catch-up sweep has been requested.
            TaskService.stop(this@runTimerTask)
        }

        override fun onError(msg: String) {
            // The gate is claimed first, so a timeout that fires later exits without acting.
            if (!gate.tryFinish()) return
            TaskService.mainHandler.removeCallbacks(timeoutRunnable)
            TimerTrace.INSTANCE.write(this@runTimerTask, "onError task=$taskId: $msg")
            db.setLastRun(taskId, System.currentTimeMillis(), "失败: $msg")
            finishRun(db, runId, taskId, snapshotSlotTs, now, false, catchUp, "失败: $msg")
            reconcileAfterRun()
            // 失败也写一条会话记录, 让用户在会话里也能看到结果。
            writeToSession(this@runTimerTask, sessionId, t, prompt, "执行失败: $msg")
            SecurityConfig.audit(ctx, "timer_task_run",
                "${t.name} -> 失败: $msg", "alarm", "timer_task")
            Log.w("TimerTask", "定时岗位执行失败: ${t.name}: $msg")
            io.github.dalvatro.nyral.notifyTaskFailed(this@runTimerTask, ctx, t, msg, catchUp)
            TaskService.stop(this@runTimerTask)
        }
    }
    // chat runs off the main thread. Only the three closing paths stop the service.
    Thread {
        TimerTrace.INSTANCE.write(this@runTimerTask, "chat 线程开始 task=$taskId")
        try {
            LocalEngine.chat(ctx, prompt, cb, silent = true, allowTools = allowSet, taskId = taskId)
            TimerTrace.INSTANCE.write(this@runTimerTask, "chat 返回(未抛异常) task=$taskId")
        } catch (e: Throwable) {
            TimerTrace.INSTANCE.write(this@runTimerTask, "chat 抛异常 task=$taskId: $e")
            // Exceptions thrown from onError itself are swallowed here, leaving the timeout to end
            // the run if the gate was never claimed.
            try { cb.onError("执行异常: ${e.message ?: e.javaClass.simpleName}") } catch (_: Exception) {}
        }
        // 不在这里 stop(): 收口统一由 onDone/onError/超时负责。
    }.start()
}
