/*
 * Runs a foreground service that hosts background work and scheduled-task delivery, with an
 * ongoing notification whose text shows the current stage. Callers go through the companion. start
 * and startTimerTask set STARTING before startForegroundService, and onCreate and onStartCommand
 * move the state to FOREGROUND. stop either stops a running service or, before foreground, records
 * STOPPING with a timestamp that onStartCommand later consumes. The volatile state, stoppingAt,
 * instance and lastStage are shared between the service and callers on any thread. Scheduled tasks
 * pass a dispatch gate that decides whether to run the task or only reschedule its next trigger.
 */
package io.github.dalvatro.nyral

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 前台任务服务: 承载后台任务与定时任务投递, 以前台通知展示当前阶段.
 *
 * 对外 API (TaskService companion):
 *   start(ctx)                  = 登记 STARTING 后 startForegroundService
 *   startTimerTask(ctx, id)     = 经 ACTION_TIMER_TASK 投递定时任务
 *   stop(ctx)                   = 已在前台则 stopService, 否则登记 pendingStop 由 onStartCommand 补停
 *   updateStage(ctx, stageName) = state 已 FOREGROUND 走 startForeground 重发, 否则 notify
 */
class TaskService : Service() {

    /**
     * This is a start-only service, and binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any notification on it is posted.
        createChannel(this)
        // The instance is published here so that repromote and updateStage can re-post through
        // this service.
        instance = this
        startForegroundCompat(this)   // onCreate 立即 startForeground (startForegroundService 要求及时进入前台)
        // A stop recorded before creation stays STOPPING so onStartCommand can still carry it out.
        // In every other case the service counts as foreground from here.
        if (state != State.STOPPING) state = State.FOREGROUND
        ApiConfig.init(this)
        MemoryApiConfig.init(this)
        ModeConfig.init(this)
        ServiceNotifGroup.register(this)  // 注册通知分组协调者
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyAll(this)
    }

    // 各分支统一返回 START_NOT_STICKY
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command enters foreground first, because every startForegroundService call
        // obliges it, even when the command ends by stopping.
        startForegroundCompat(this)
        // Only STARTING is promoted here. STOPPING is left for the pending-stop check further
        // down.
        if (state == State.STARTING) state = State.FOREGROUND
        // 定时任务投递走本服务
        if (intent?.action == ACTION_TIMER_TASK) {
            // A timer delivery overrides any pending stop: the timestamp is cleared and the state
            // is forced to FOREGROUND.
            stoppingAt = 0L
            state = State.FOREGROUND
            ServiceNotifGroup.publishSummary(this)
            // Missing extras default to -1, false and false, so an intent without a task id falls
            // into the invalid-id branch.
            val taskId = intent.getLongExtra(EXTRA_TASK_ID, -1L)
            val catchUp = intent.getBooleanExtra(EXTRA_CATCH_UP, false)
            val manual = intent.getBooleanExtra(EXTRA_MANUAL, false)
            TimerTrace.INSTANCE.write(this, "onStartCommand ACTION_TIMER_TASK task=$taskId manual=$manual catchUp=$catchUp startId=$startId")
            if (taskId <= 0) {
                TimerTrace.INSTANCE.write(this, "task_id 非法($taskId), 丢弃本次投递")
                notifyTimerSkipped(this, "触发参数缺失(task_id=$taskId), 本次未执行")
            }
            if (taskId > 0) {
                // A failed read or a missing row gives an empty description, which is still passed
                // to rescheduleNext.
                val cronDesc = try {
                    TimerTaskDb(this).get(taskId)?.cronDesc ?: ""
                } catch (e: Exception) {
                    ""
                }
                // 投递闸门: 否决 → 仅重排下次 + 停服. 闸门自身异常按放行处理.
                val admitted = try {
                    // A gate that throws counts as admitted, so an error inside it never silently
                    // drops a run.
                    TimerDispatch.admit(this, taskId, catchUp, manual)
                } catch (e: Exception) {
                    Log.e("TimerTask", "投递闸门异常, 按放行处理: ${e.message}")
                    true
                }
                if (admitted) {
                    // The next trigger is scheduled before the task runs, so the following
                    // occurrence is already in place whatever runTimerTask does.
                    TimerScheduler.rescheduleNext(this, taskId, cronDesc)
                    runTimerTask(taskId, catchUp, manual)
                } else {
                    Log.i("TimerTask", "投递被闸门拦截 task=$taskId catchUp=$catchUp")
                    TimerTrace.INSTANCE.write(this, "投递被闸门拦截 task=$taskId manual=$manual catchUp=$catchUp")
                    // Only manual triggers tell the user about a rejection. Scheduled ones are
                    // only logged and traced.
                    if (manual) notifyTimerSkipped(this,
                        "该任务当前不可执行(已停用或状态异常), 本次未执行")
                    // 任务未执行, 在此补 stop
                    TimerScheduler.rescheduleNext(this, taskId, cronDesc)
                    // The state is FOREGROUND at this point, so stop takes the stopService path
                    // rather than the pending one.
                    stop(this)
                }
            } else {
                // task_id 无效: 任务不执行, 仅在此补 stop
                stop(this)
            }
            // The timer branch always returns here and never reaches the pending-stop check.
            return START_NOT_STICKY
        }
        // pendingStop: 进入前台前已登记 stop, 5s 内到达则补停; 超过 5s 视为过期
        if (state == State.STOPPING) {
            // Example: a stop recorded at elapsedRealtime 10,000 with this command at 12,300 gives
            // 2,300 ms, so the service stops at once. At 16,000 the 6,000 ms gap marks the request
            // as stale, and the service stays up.
            val elapsed = SystemClock.elapsedRealtime() - stoppingAt
            if (elapsed < 5_000L) {
                state = State.IDLE
                Log.w("TaskService", "pendingStop 补停(启动即停, 距登记 ${elapsed}ms)")
                // This removes the notification posted by the foreground call at the top of this
                // method, and then stopSelf ends the service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // This is reached for a fresh start or a stale pending stop, and in both cases the service
        // is now foreground.
        state = State.FOREGROUND
        ServiceNotifGroup.publishSummary(this)
        return START_NOT_STICKY
    }

    /**
     * The platform calls this when a foreground service type reaches its time limit (API 35+).
     * Handling is delegated to handleFgsTimeout.
     */
    override fun onTimeout(startId: Int) { handleFgsTimeout(this, startId) }

    companion object {
        internal const val CHANNEL_ID = "task_running"
        const val CHANNEL_ALERT_ID = "task_alert"
        /**
         * NOTIF_ID is the ongoing notification. updateStage re-posts it and stop cancels it.
         */
        const val NOTIF_ID = 1001
        const val NOTIF_DONE_ID = 1005
        const val NOTIF_FAIL_ID = 1006
        // 定时任务跳过通知
        const val NOTIF_SKIP_ID = 1007
        internal const val ACTION_RETRY = "io.github.dalvatro.nyral.action.RETRY_TASK"

        /** 定时触发入口 action, 配 EXTRA_TASK_ID 指定任务. */
        internal const val ACTION_TIMER_TASK = "io.github.dalvatro.nyral.action.TIMER_TASK"
        internal const val EXTRA_TASK_ID = "task_id"
        internal const val EXTRA_CATCH_UP = "catch_up"   // 补执行标志
        internal const val EXTRA_MANUAL = "manual"   // 手动触发标志 (闸门拦截时仅手动触发会通知用户)

        /** 定时任务看门狗超时 (30 分钟). */
        internal const val TIMER_TASK_WATCHDOG_MS = 30L * 60 * 1000

        internal val mainHandler = Handler(Looper.getMainLooper())

        // 服务状态机: STARTING (startForegroundService 已发, 未进前台) →
        // FOREGROUND → STOPPING (stop 已登记, 待补停) → IDLE.
        @Volatile internal var state: State = State.IDLE

        enum class State { IDLE, STARTING, FOREGROUND, STOPPING }

        // 登记停意图的时刻 (elapsedRealtime), onStartCommand 用来判断 pendingStop 是否过期.
        @Volatile
        internal var stoppingAt: Long = 0L

        // 当前服务实例, 供 updateStage / repromote 重发前台通知.
        @Volatile internal var instance: TaskService? = null

        // 最近一次阶段文案; repromote 时复用, 为空则用 ts_content.
        @Volatile internal var lastStage: String? = null

        /** 服务是否已进入前台. */
        internal val fgStarted: Boolean
            get() = state == State.FOREGROUND

        /**
         * Clearing stoppingAt and overwriting any STOPPING state means an earlier stop cannot
         * cancel this new start.
         */
        internal fun markStarting() {
            stoppingAt = 0L
            state = State.STARTING
        }

        /**
         * 组前台通知: 点击打开 MainActivity, 滑删交 TaskDismissReceiver, 附取消 / 重试动作.
         * API 36+ 额外请求 Live Updates 提升 (不定进度 + 短文案 + 进度样式).
         */
        fun buildNotification(context: Context, stage: String): NotificationCompat.Builder {
            val tapIntent = Intent(context, MainActivity::class.java)
            // Tap and dismiss can both use request code 0 because one is an activity PendingIntent
            // and the other a broadcast. Cancel and retry use 1 and 2. FLAG_IMMUTABLE is required
            // for PendingIntents on Android 12 and later.
            val pi = PendingIntent.getActivity(
                context, 0, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // 滑删通知交给 TaskDismissReceiver
            val dismissIntent = Intent(context, TaskDismissReceiver::class.java)
            val dismissPi = PendingIntent.getBroadcast(
                context, 0, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                setSmallIcon(android.R.drawable.stat_notify_sync)
                setContentTitle(context.getString(R.string.ts_running))
                setContentText(stage)
                setOngoing(true)
                setContentIntent(pi)
                setDeleteIntent(dismissPi)
                // updateStage re-posts under the same id, and this flag keeps each re-post from
                // sounding or vibrating again.
                setOnlyAlertOnce(true)
                setCategory(NotificationCompat.CATEGORY_PROGRESS)
                // 取消动作: CANCEL_TASK 广播给 TaskControlReceiver
                val cancelIntent = Intent(context, TaskControlReceiver::class.java)
                    .setAction("io.github.dalvatro.nyral.action.CANCEL_TASK")
                val cancelPi = PendingIntent.getBroadcast(
                    context, 1, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                addAction(NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.ts_action_cancel), cancelPi
                ).build())
                // 重试动作: 以 ACTION_RETRY 拉起 MainActivity
                val retryIntent = Intent(context, MainActivity::class.java).apply {
                    // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and
                    // delivers the retry action to it, instead of stacking a new copy.
                    action = ACTION_RETRY
                    addFlags(
                        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                }
                val retryPi = PendingIntent.getActivity(
                    context, 2, retryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                addAction(NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_rotate,
                    context.getString(R.string.ts_action_retry), retryPi
                ).build())
            }
            // On API 36 and later, the builder also sets a raw extras flag, an indeterminate
            // progress bar and short status-bar text, and then applies a ProgressStyle.
            if (Build.VERSION.SDK_INT >= 36) {  // BAKLAVA (Android 16)
                // Live Updates: 请求提升为持续通知
                builder.extras.putBoolean("android.requestPromotedOngoing", true)
                builder.setProgress(0, 0, true)
                // 状态栏短文案
                builder.setShortCriticalText(context.getString(R.string.ts_short_text))
                val style = NotificationCompat.ProgressStyle()
                style.setProgressIndeterminate(true)
                builder.setStyle(style)
            }
            // The builder is returned unbuilt, so callers can still adjust it before build().
            return builder
        }

        /** 切后台时重新以当前阶段 startForeground, 重新申请 Live Updates 提升. 仅在前台时生效. */
        fun repromote(context: Context) {
            val service = instance
            // Nothing happens unless an instance exists and the state is FOREGROUND. A STARTING or
            // STOPPING service is left alone.
            if (service == null || state != State.FOREGROUND) return
            try {
                // Falls back to ts_content when no stage has been set yet.
                val stage = lastStage ?: context.getString(R.string.ts_content)
                startForegroundCompat(service, stage)
                Log.i("TaskService", "切后台重新申请 Live Updates 提升: " + (lastStage ?: ""))
            } catch (e: Exception) {
                Log.e("TaskService", "repromote 失败: ${e.message}")
            }
        }

        /**
         * 更新阶段文案: 已在前台则经 startForeground 重发通知, 否则直接 notify.
         */
        fun updateStage(context: Context, stage: String) {
            try {
                // lastStage is stored first, so repromote reuses this text even if the post that
                // follows fails.
                lastStage = stage
                val svc = instance
                // This path needs both a live instance and FOREGROUND. Otherwise, for example
                // while STARTING, the stage is posted directly with notify under NOTIF_ID.
                if (svc != null && state == State.FOREGROUND) {
                    startForegroundCompat(svc, stage)
                } else {
                    // 尚未进入前台, 走普通 notify
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(NOTIF_ID, buildNotification(context, stage).build())
                }
                // The group summary is refreshed on both paths.
                ServiceNotifGroup.publishSummary(context)
            } catch (e: Exception) {
                Log.e("TaskService", "updateStage 失败: ${e.message}")
            }
        }

        /** 登记 STARTING 后以 startForegroundService 启动服务. */
        fun start(context: Context) {
            // markStarting runs before the start request, so a stop that arrives before onCreate
            // sees a non-FOREGROUND state and is recorded as pending.
            markStarting()
            context.startForegroundService(Intent(context, TaskService::class.java))
        }

        /**
         * 定时任务触发入口, 经 ACTION_TIMER_TASK 投递 [taskId], [catchUp] 为补执行标志.
         */
        fun startTimerTask(context: Context, taskId: Long, catchUp: Boolean = false) {
            // Only the task id and the catch-up flag are sent. EXTRA_MANUAL is left unset, so
            // onStartCommand reads it as false.
            markStarting()
            val intent = Intent(context, TaskService::class.java)
                .setAction(ACTION_TIMER_TASK)
                .putExtra(EXTRA_TASK_ID, taskId)
                .putExtra(EXTRA_CATCH_UP, catchUp)
            context.startForegroundService(intent)
        }

        /** 停止服务; 尚未进入前台时登记 pendingStop, 由 onStartCommand 补停. */
        fun stop(context: Context) {
            // 记录 stop 调用来源 (栈帧) 便于排查
            try {
                // Captures the six innermost frames, including the capture call and stop itself,
                // and joins them innermost first as Class.method <- Class.method.
                val frames = Thread.currentThread().stackTrace.asList().take(6)
                val caller = frames.joinToString(" <- ") {
                    val cls = it.className.substringAfterLast('.')
                    "$cls.${it.methodName}"
                }
                // Errors while building or writing the trace are ignored, so they never block the
                // stop that follows.
                TimerTrace.INSTANCE.write(context, "stop() state=$state 来源: $caller")
            } catch (e: Exception) {
            }
            // Any state other than FOREGROUND, IDLE included, records a pending stop. It takes
            // effect only if onStartCommand runs within 5 s and no start or timer delivery clears
            // it first.
            if (state != State.FOREGROUND) {
                // 未进前台: 仅登记 pendingStop, 由 onStartCommand 补停.
                state = State.STOPPING
                stoppingAt = SystemClock.elapsedRealtime()
            } else {
                context.stopService(Intent(context, TaskService::class.java))
            }
            // 显式撤掉前台通知
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The cancel runs on both paths. It also removes a stage notification that was
                // posted with notify before the service reached foreground.
                nm.cancel(NOTIF_ID)
            } catch (e: Exception) {
            }
            ServiceNotifGroup.publishSummary(context)
        }
    }
}
